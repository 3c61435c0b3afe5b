/*
 * Holds one tracked unit's identifiers and display flags as public fields, and turns its driver_id
 * into a drawable value for a small or a large icon. getSmallIcon and getLargeIcon each pass
 * driver_id to a private switch that casts it to int and picks from R.drawable. Codes 78 to 120
 * pick vehicle pictures, codes 1 to 5 pick people pictures, and any other code falls back to
 * peopleblue. The fields have no checks, so callers may read or overwrite them in any order.
 * toString gives a one-line text dump of most fields.
 */
package com.quabevel.lib;

public class Vehicle {
    /**
     * Neither constructor sets id, so it stays 0 until a caller assigns it.
     */
    public long id;
    /**
     * Set to -1 by the no-argument constructor; the other constructor takes it from its caller.
     */
    public long sc_id;
    public String imei;
    /**
     * Like sc_id, starts at -1 when the no-argument constructor is used.
     */
    public long lp;
    public String name;
    /**
     * Chooses the icon: both icon getters switch on this value after casting it to int, so only
     * its low 32 bits count.
     */
    public long driver_id;
    public int time_route = 0;
    /**
     * Keeps 50 after the no-argument constructor; the eight-argument constructor always overwrites
     * it.
     */
    public int GPS_reporting_interval = 50;
    public int is_stolen = 0;
    /**
     * Set by neither constructor, so it starts false; toString prints it as true or false.
     */
    public boolean checked = false;
    /**
     * toString prints this as ON for true and OFF for false.
     */
    public boolean status = true; //identify if is online or offline

    /**
     * Leaves sc_id and lp at -1 rather than 0, while imei and name stay null and the other fields
     * keep their declared defaults.
     */
    public Vehicle(){
        sc_id = -1;
        lp = -1;
    }

    /**
     * Copies each argument into the field with the same role, with what going to name; id, checked
     * and status are not touched, so a new vehicle has id 0, checked false and status true.
     */
    public Vehicle(long sc_id, String imei, long lp, String what, long driver_id, int time_route, int GPS_reporting_interval, int is_stolen) {
        this.sc_id = sc_id;
        this.imei = imei;
        this.lp = lp;
        this.name = what;
        this.driver_id = driver_id;
        this.time_route = time_route;
        this.GPS_reporting_interval = GPS_reporting_interval;
        this.is_stolen = is_stolen;
    }

    /**
     * Joins sc_id, imei, name, driver_id, GPS_reporting_interval, checked and status; id, lp,
     * time_route and is_stolen are left out. A vehicle from the default constructor prints sc_id
     * -1, null imei and name, GPS 50, checked false and status ON.
     */
    public String toString(){
        return "sc_id: " + sc_id
                + "imei: " + imei
                + "name: " + name
                + " | driver_id: " + driver_id
                + " | GPS: " + GPS_reporting_interval
                + " | checked: " + checked
                + " | status: " + ((status ? "ON":"OFF"));
    }
    /**
     * Reads driver_id on every call, so changing the field changes the icon returned next time.
     */
    public int getSmallIcon(){
        return getSmallIconPRV(driver_id);
    }

    /**
     * Each case sets icon and breaks, so exactly one drawable is chosen; the starting 0 is never
     * returned because the default case also assigns a value.
     */
    private int getSmallIconPRV(long driver_id){
        int icon = 0;
        // The cast keeps only the low 32 bits of the long: a driver_id of 4294967297 becomes 1 and
        // picks peopleblue.
        switch ((int)driver_id) {
            case 120:
                icon = R.drawable.wagon;
                break; //Wagon
            case 119:
                icon = R.drawable.truckyellow;
                break; //Truck Yellow
            case 118:
                icon = R.drawable.truck6;
                break; //Truck 6
            case 117:
                icon = R.drawable.truck5;
                break; //Truck 5
            case 116:
                icon = R.drawable.truck4;
                break; //Truck 4
            case 115:
                icon = R.drawable.truck3;
                break; //Truck 3
            case 114:
                icon = R.drawable.truck2;
                break; //Truck 2
            case 113:
                icon = R.drawable.truck1;
                break; //Truck 1
            case 112:
                icon = R.drawable.truck0;
                break; //Truck 0
            case 111:
                icon = R.drawable.tractorunitblack;
                break; //Tractor Unit
            case 110:
                icon = R.drawable.towtruckyellow;
                break; //Tow Truck
            case 109:
                icon = R.drawable.taxi;
                break; //Taxi
            case 108:
                icon = R.drawable.schoolbus2;
                break; //School Bus 2
            case 107:
                icon = R.drawable.schoolbus;
                break; //School Bus
            case 106:
                icon = R.drawable.police1;
                break; //Police 1
            case 105:
                icon = R.drawable.police;
                break; //Police
            case 104:
                icon = R.drawable.minicar2;
                break; //Mini Car 2
            case 103:
                icon = R.drawable.minicar;
                break; //Mini Car
            case 102:
                icon = R.drawable.minibus;
                break; //Mini Bus
            case 101:
                icon = R.drawable.lorrygreen;
                break; //Lorry
            case 100:
                icon = R.drawable.longhaul;
                break; //Long Haul Truck
            case 99:
                icon = R.drawable.jeep;
                break; //Jeep
            case 98:
                icon = R.drawable.firetruck2;
                break; //Fire Truck 2
            case 97:
                icon = R.drawable.firetruck1;
                break; //Fire Truck 1
            case 96:
                icon = R.drawable.firefighters2;
                break; //Fire Fighters 2
            case 95:
                icon = R.drawable.fireescape;
                break; //Fire Engine
            case 94:
                icon = R.drawable.dodge;
                break; //Dodge 4x4
            case 93:
                icon = R.drawable.classycar;
                break; //Classy Car
            case 92:
                icon = R.drawable.classiccar;
                break; //Classic Car
            case 91:
                icon = R.drawable.cargrey;
                break; //Car Grey
            case 90:
                icon = R.drawable.car3;
                break; //Car 3
            case 89:
                icon = R.drawable.car2;
                break; //Car 2
            case 88:
                icon = R.drawable.car1;
                break; //Car 1
            case 87:
                icon = R.drawable.car0;
                break; //Car 0
            case 86:
                icon = R.drawable.cabrioletred;
                break; //Cabriolet Red
            case 85:
                icon = R.drawable.bus2;
                break; //Bus 2
            case 84:
                icon = R.drawable.bus0;
                break; //Bus 0
            case 83:
                icon = R.drawable.bus;
                break; //Bus
            case 82:
                icon = R.drawable.bigcar2;
                break; //Big Car 2
            case 81:
                icon = R.drawable.bigcar1;
                break; //Big Car 1
            case 80:
                icon = R.drawable.bigcar0;
                break; //Big Car 0
            case 79:
                icon = R.drawable.army;
                break; //Army
            case 78:
                icon = R.drawable.ambulance;
                break; //Ambulance

            // Codes 1 to 5 pick the five people pictures; codes 6 to 77, codes above 120 and codes
            // below 1 all reach the default case.
            case 1:
                icon = R.drawable.peopleblue;
                break; //People Blue
            case 2:
                icon = R.drawable.peoplegreen;
                break; //People Green
            case 3:
                icon = R.drawable.peoplegrey;
                break; //People Grey
            case 4:
                icon = R.drawable.peoplepink;
                break; //People Pink
            case 5:
                icon = R.drawable.peoplepurple;
                break; //People Purple
            // Unknown codes, such as 0, negative values or 200, get the same picture as code 1.
            default:
                icon = R.drawable.peopleblue;
                break;
        }

        return icon;
    }

    /**
     * Same lookup as getSmallIcon, but through the large table.
     */
    public int getLargeIcon(){
        return getLargeIconPRV(driver_id);
    }

    /**
     * Uses the same codes as getSmallIconPRV. Most codes choose the _large drawable, but codes 119
     * and 120 and the default case return the same drawables as the small table.
     */
    private int getLargeIconPRV(long driver_id){
        int icon = 0;
        switch ((int)driver_id) {
            case 120: icon = R.drawable.wagon;
                break; //Wagon
            case 119: icon = R.drawable.truckyellow;
                break; //Truck Yellow
            case 118: icon = R.drawable.truck6_large;
                break; //Truck 6
            case 117: icon = R.drawable.truck5_large;
                break; //Truck 5
            case 116: icon = R.drawable.truck4_large;
                break; //Truck 4
            case 115: icon = R.drawable.truck3_large;
                break; //Truck 3
            case 114: icon = R.drawable.truck2_large;
                break; //Truck 2
            case 113: icon = R.drawable.truck1_large;
                break; //Truck 1
            case 112: icon = R.drawable.truck0_large;
                break; //Truck 0
            case 111: icon = R.drawable.tractorunitblack_large;
                break; //Tractor Unit
            case 110: icon = R.drawable.towtruckyellow_large;
                break; //Tow Truck
            case 109: icon = R.drawable.taxi_large;
                break; //Taxi
            case 108: icon = R.drawable.schoolbus2_large;
                break; //School Bus 2
            case 107: icon = R.drawable.schoolbus_large;
                break; //School Bus
            case 106: icon = R.drawable.police1_large;
                break; //Police 1
            case 105: icon = R.drawable.police_large;
                break; //Police
            case 104: icon = R.drawable.minicar2_large;
                break; //Mini Car 2
            case 103: icon = R.drawable.minicar_large;
                break; //Mini Car
            case 102: icon = R.drawable.minibus_large;
                break; //Mini Bus
            case 101: icon = R.drawable.lorrygreen_large;
                break; //Lorry
            case 100: icon = R.drawable.longhaul_large;
                break; //Long Haul Truck
            case 99: icon = R.drawable.jeep_large;
                break; //Jeep
            case 98: icon = R.drawable.firetruck2_large;
                break; //Fire Truck 2
            case 97: icon = R.drawable.firetruck1_large;
                break; //Fire Truck 1
            case 96: icon = R.drawable.firefighters2_large;
                break; //Fire Fighters 2
            case 95: icon = R.drawable.fireescape_large;
                break; //Fire Engine
            case 94: icon = R.drawable.dodge_large;
                break; //Dodge 4x4
            case 93: icon = R.drawable.classycar_large;
                break; //Classy Car
            case 92: icon = R.drawable.classiccar_large;
                break; //Classic Car
            case 91: icon = R.drawable.cargrey_large;
                break; //Car Grey
            case 90: icon = R.drawable.car3_large;
                break; //Car 3
            case 89: icon = R.drawable.car2_large;
                break; //Car 2
            case 88: icon = R.drawable.car1_large;
                break; //Car 1
            case 87: icon = R.drawable.car0_large;
                break; //Car 0
            case 86: icon = R.drawable.cabrioletred_large;
                break; //Cabriolet Red
            case 85: icon = R.drawable.bus2_large;
                break; //Bus 2
            case 84: icon = R.drawable.bus0_large;
                break; //Bus 0
            case 83: icon = R.drawable.bus_large;
                break; //Bus
            case 82: icon = R.drawable.bigcar2_large;
                break; //Big Car 2
            case 81: icon = R.drawable.bigcar1_large;
                break; //Big Car 1
            case 80: icon = R.drawable.bigcar0_large;
                break; //Big Car 0
            case 79: icon = R.drawable.army_large;
                break; //Army
            case 78: icon = R.drawable.ambulance_large;
                break; //Ambulance

            case 1: icon = R.drawable.peopleblue_large;
                break; //People Blue
            case 2: icon = R.drawable.peoplegreen_large;
                break; //People Green
            case 3: icon = R.drawable.peoplegrey_large;
                break; //People Grey
            case 4: icon = R.drawable.peoplepink_large;
                break; //People Pink
            case 5: icon = R.drawable.peoplepurple_large;
                break; //People Purple
            // Unknown codes, such as 0 or 200, return the same drawable as getSmallIcon's default.
            default:
                icon = R.drawable.peopleblue;
                break;
        }

        return icon;
    }
}
