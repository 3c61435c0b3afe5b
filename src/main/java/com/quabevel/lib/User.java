/*
 * Plain holder for a user account, with an optional linked vehicle.
 */
package com.quabevel.lib;

public class User
{
    public int id;
    public String firstname;
    public String lastname;
    public String login;
    public String password;
    public int user_type;
    public int ison = 0;
    public Vehicle vehValue;

    /**
     * Defaults: id -1 and user_type 1. The strings and vehValue stay null.
     */
    public User()
    {
        super();
        id = -1;
        user_type = 1;
    }

    /**
     * Same as the full constructor, except that no vehicle is linked.
     */
    public User(final int _id, final String _firstname, final String _lastname, final String _login, final String _password, final int _user_type, final int _ison )
    {
        super();
        id = _id;
        firstname = _firstname;
        lastname = _lastname;
        login = _login;
        password = _password;
        user_type = _user_type;
        ison = _ison;
        vehValue = null;
    }

    public User(final int _id, final String _firstname, final String _lastname, final String _login, final String _password, final int _user_type, final int _ison, final Vehicle _vehValue )
    {
        super();
        id = _id;
        firstname = _firstname;
        lastname = _lastname;
        login = _login;
        password = _password;
        user_type = _user_type;
        ison = _ison;
        vehValue = _vehValue;
    }

    @Override
    public String toString()
    {
    	// Only id, login, password and user_type are printed. The names, ison and vehValue are
    	// left out.
    	return "id: " + id + " | login: " + login + " | password: " + password + " | user_type: " + user_type;
    }
}
