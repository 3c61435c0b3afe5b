/*
 * Shows the pad's recordings in a grid in descending timeGMT order and plays one when it is
 * tapped. It asks for data by calling parentTab.executeNetworkStuff with string arrays. Replies
 * come back as broadcasts to mReceiver: each list that arrives is appended to the adapter's list,
 * sorted and bound to a newly built adapter. Playback is tracked through
 * AppParams.crtPlayingRecording by Timer tasks, which fire RecordingListener events that the
 * registered listener turns into grid changes on the UI thread. A non-null lastView marks a
 * playback request as pending or running, and it blocks new requests until a stop, finish or
 * failure event clears it.
 */
package com.quabevel.radiopad_tetra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.activities.AbstractRecordingsActivity;
import com.quabevel.adapters.PadRecordingsGridViewAdapter;
import com.quabevel.interfaces.IPlaybackListener;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;
import com.quabevel.lib.SerializedObject;
import com.quabevel.lib.sound.RecordingListener;
import com.quabevel.lib.sound.RecordingsHandler;
import com.quabevel.libpad.PadRecording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PadRecordingsActivity extends AbstractRecordingsActivity
{
    private Context context;
    private GridView gridView;
    private ImageButton imageButtonRecycleAll;
    private TextView textViewCount;

    private Dialog dialogInfo;
    protected Timer timerRecording;
    private Dialog loadingDialog;

    /**
     * bytes_received as seen at the previous 150 ms poll tick, used to detect a stalled transfer.
     */
    private long lastBytesValues = 0;
    /**
     * Count of consecutive poll ticks in which bytes_received did not change; reset on every new
     * play request.
     */
    private int numberOfTimes = 0;
    /**
     * Built when the activity is constructed, so it posts to the UI thread; playback events may
     * arrive from Timer threads.
     */
    public final Handler handler = new Handler();

    private PadRecordingsGridViewAdapter adapter;
    public PadTabLayoutActivity parentTab;
    public int playingPosition = -1;
    public Bundle savedInstanceState;
    private RecordingsHandler recPlayback;
    private IPlaybackListener playbackListener;

    /**
     * Non-null while a play request is pending or playing; lastViewPosition is the adapter index
     * of that item. In DEMO mode lastViewPosition alone tracks the highlighted item, with -1
     * meaning none.
     */
    private View lastView = null;
    private int lastViewPosition = -1;
    /**
     * Lets the 5 s play timeout, which runs on a Timer thread, report its failure on the UI
     * thread.
     */
    private final Handler myHandler = new Handler();
    private LinearLayout layoutHeader;

    /**
     * Copied from onScroll so onScrollStateChanged can tell whether the last item is visible.
     */
    private int totalItemCount = 0;
    private int firstVisibleItem = 0;
    private int visibleItemCount = 0;
    /**
     * Grid position restored by updateAdapter after each rebuild; 0 scrolls back to the top.
     */
    private int loadingOlderRecPosition = 0;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        // getParent() returns the activity hosting this tab; the cast assumes it is always a
        // PadTabLayoutActivity.
        parentTab = (PadTabLayoutActivity) getParent();

        // The locale must change before setContentView so that the inflated layout and getString
        // use the chosen language.
        if (AppParams.LANGUAGETMP != null)
        {
            Locale locale = new Locale(AppParams.LANGUAGETMP);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.tabrecordings);
        context = this;
        activity = this;

        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(Typeface.createFromAsset(getAssets(), "Sketch_Block.ttf"));
        textViewTitle.setTextSize(24);
        textViewCount = (TextView) findViewById(R.id.textViewCount);
        // The count comes from AppParams.listRecordings, not from the adapter, so it can be shown
        // before the grid has any adapter.
        updateNumberOfRecordings();
        gridView = (GridView) findViewById(R.id.gridViewRecordings);
        gridView.setOnItemClickListener(onItemClickListener);
        gridView.setFastScrollEnabled(true);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int _firstVisibleItem, int _visibleItemCount, int _totalItemCount) {
                totalItemCount = _totalItemCount;
                firstVisibleItem = _firstVisibleItem;
                visibleItemCount = _visibleItemCount;
            }
            public void onScrollStateChanged(AbsListView v, int scrollState) {
                // reached the end of the list and scrolling stopped: request older recordings
                if(totalItemCount-(firstVisibleItem+visibleItemCount)==0){
                    if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                        // Example: totalItemCount 40, firstVisibleItem 32, visibleItemCount 8
                        // gives 40 - 40 = 0, so "27", "40" and UPDATE_SIZE are sent, and position
                        // 40 is selected again once the longer list is bound.
                        loadingOlderRecPosition = firstVisibleItem + visibleItemCount;
                        parentTab.executeNetworkStuff(new String[]{"27",
                                String.valueOf(totalItemCount), String.valueOf(AppParams.UPDATE_SIZE)});
                        Toast.makeText(context, getString(R.string.moreRecordings), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // With no adapter yet, this binds an empty one, so onResume can call adapter.getCount()
        // safely.
        updateResultsInUi();

        recPlayback = new RecordingsHandler(context);
        // The listener is registered in a static list and removed in onDestroy. The first three
        // callbacks post to handler because they can be fired from Timer threads.
        RecordingListener.addPlaybackListener(playbackListener = new IPlaybackListener()
        {
            @Override
            public void stopedPlaying()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (lastView != null)
                        {
                            adapter.changePlaying(lastViewPosition, false);
                            lastView = null;
                        }
                        gridView.setEnabled(true);
                    }
                });
            }

            @Override
            public void startPlaying()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (lastView != null)
                        {
                            adapter.changePlaying(lastViewPosition, true);
                            gridView.setEnabled(false);
                        }
                    }
                });
            }

            @Override
            public void finishedPlaying()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (lastView != null)
                        {
                            adapter.changePlaying(lastViewPosition, false);
                            lastView = null;
                            // Clearing dbID marks that no recording is now playing.
                            AppParams.crtPlayingRecording.dbID = 0;
                        }
                        gridView.setEnabled(true);
                    }
                });
            }

            @Override
            public void failedPlaying()
            {
                SM.Debug("FAILED TO PLAY RECORDING");
                lastView = null;
                loadingDialog.cancel();
                showDialog(getString(R.string.faildPlayingRecording));
                gridView.setEnabled(true);
            }
        });

        imageButtonRecycleAll = (ImageButton) findViewById(R.id.imageButtonRecycleAll);
        // Hidden from the start, so its confirmation dialog is reachable only if the button is
        // made visible.
        imageButtonRecycleAll.setVisibility(View.GONE);
        imageButtonRecycleAll.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.deleteAllRecording))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }
                        )
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // loadingDialog is used without null checks by onBackPressed, failedPlaying and the item
        // click, so it has to exist before any of them can run.
        createLoadingDialog(getString(R.string.loadingRecording));
        // Registered last, because the receiver's handlers use the grid, the adapter and the
        // dialogs set up above.
        registerBroadcastIntents();
    }

    /**
     * The menu key is forwarded to the parent tab, and the event still goes on to the default
     * handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        SM.Debug("KeyPressed", "Key pressed" + keyCode);

        if (keyCode == KeyEvent.KEYCODE_MENU && parentTab != null)
        {
            parentTab.whenMenuPressed();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds the dialog without showing it. The cancel button is hidden and outside touches are
     * ignored, so only the back key or code can close it.
     */
    public void createLoadingDialog(String message)
    {
        loadingDialog = new Dialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        loadingDialog.setContentView(R.layout.dialogloading);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        Button buttonCancel = (Button) loadingDialog.findViewById(R.id.buttonCancel);
        buttonCancel.setVisibility(View.GONE);
        TextView textView1 = (TextView) loadingDialog.findViewById(R.id.textView1);
        textView1.setText(message);
    }

    /**
     * A showing loading dialog is closed first. Then either the parent's menu is hidden or, if it
     * is not visible, an exit/logout/cancel prompt is shown.
     */
    public void onBackPressed()
    {
        if (loadingDialog.isShowing())
        {
            loadingDialog.cancel();
        }
        if (parentTab.isMenuVisibile())
        {
            parentTab.showMenu(false);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.exit))
                    .setCancelable(false)
                    .setNeutralButton(getString(R.string.logout), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The poll or timeout timer is stopped before leaving, so no further
                            // playback events fire.
                            cancelTimerRecording();
                            parentTab.whenBackPressed(AppParams.ActivityResult.logout);
                        }
                    })
                    .setPositiveButton(getString(R.string.ext), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            cancelTimerRecording();
                            parentTab.whenBackPressed(AppParams.ActivityResult.exit);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void onStart()
    {
        super.onStart();
        SM.Debug("PadRecordingsActivity", "OnStart");
    }

    /**
     * Creates a new error dialog on every call and keeps only the newest in dialogInfo, which is
     * the one onResume closes. The title is always the send-error string.
     */
    public void showDialog(String errorMsg)
    {
        dialogInfo = new Dialog(context);
        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogInfo.setContentView(R.layout.dialog);
        dialogInfo.setCancelable(true);
        dialogInfo.setCanceledOnTouchOutside(true);
        TextView textTitle = (TextView) dialogInfo.findViewById(R.id.textTitle);
        textTitle.setText(getString(R.string.senderror));
        TextView text = (TextView) dialogInfo.findViewById(R.id.text);
        TextView text2 = (TextView) dialogInfo.findViewById(R.id.text2);
        text2.setVisibility(View.GONE);
        ImageView image = (ImageView) dialogInfo.findViewById(R.id.image);
        image.setImageResource(R.drawable.error);
        text.setText(errorMsg);
        dialogInfo.show();
    }

    /**
     * Setting the field to null makes repeated calls harmless. It is also called from inside the
     * running TimerTask, which Timer.cancel allows.
     */
    private void cancelTimerRecording()
    {
        if (timerRecording != null)
        {
            timerRecording.cancel();
            timerRecording = null;
        }
    }

    public void onPause()
    {
        super.onPause();
        SM.Debug("onPause");
    }

    /**
     * One unregisterReceiver call removes all five filter registrations of mReceiver. The static
     * playback listener is removed so it stops posting into this activity.
     */
    public void onDestroy()
    {
        unregisterReceiver(mReceiver);
        RecordingListener.removePlaybackListener(playbackListener);
        super.onDestroy();
    }

    /**
     * If a playback is in progress, its item is highlighted again. Leftover dialogs are closed,
     * and when idle outside DEMO mode, newer recordings are requested.
     */
    public void onResume()
    {
        super.onResume();
        SM.Debug("onResume");
        if (lastView != null)
        {
            adapter.changePlaying(lastViewPosition, true);
        }

        if (dialogInfo != null && dialogInfo.isShowing())
        {
            dialogInfo.cancel();
        }
        if (loadingDialog != null)
        {
            loadingDialog.cancel();
        }

        if(!AppParams.DEMO && lastView == null){
            long lastTimeGMT;
            // Item 0 holds the largest timeGMT because updateAdapter sorts in descending order, so
            // it is the newest recording shown.
            if(adapter.getCount()==0){
                lastTimeGMT = 0;
            } else {
                lastTimeGMT = adapter.getItem(0).timeGMT;
            }
            // Reset so that the rebuild after the reply scrolls to the top, where the newer items
            // appear.
            loadingOlderRecPosition = 0;
            // An empty grid asks for a first page of UPDATE_SIZE items starting at "0". Otherwise
            // only the newest timeGMT is sent.
            if(lastTimeGMT==0){
                parentTab.executeNetworkStuff(new String[]{"27",
                        "0", String.valueOf(AppParams.UPDATE_SIZE)});
            } else {
                parentTab.executeNetworkStuff(new String[]{"27",
                        String.valueOf(lastTimeGMT)});
            }
            Toast.makeText(context, getString(R.string.moreRecordings), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds from the adapter's current list without adding anything. It is used at start, after
     * a deletion and for action "226".
     */
    private void updateResultsInUi()
    {
        ArrayList<PadRecording> adapterRecordings = new ArrayList<PadRecording>();
        if (adapter != null && adapter.getRecordings() != null)
        {
            adapterRecordings = adapter.getRecordings();
        }
        updateAdapter(adapterRecordings);
    }

    /**
     * Appends every received recording to the adapter's list before rebuilding. Entries are not
     * checked against those already present, so a recording received twice is listed twice.
     */
    private void updateResultsInUi(ArrayList<PadRecording> recordings)
    {
        ArrayList<PadRecording> adapterRecordings = new ArrayList<PadRecording>();
        if (adapter != null && adapter.getRecordings() != null)
        {
            adapterRecordings = adapter.getRecordings();
        }
        for (PadRecording rec : recordings)
        {
            adapterRecordings.add(rec);
        }
        updateAdapter(adapterRecordings);
    }

    /**
     * Every call sorts the list, builds a new adapter around it, refreshes the count and restores
     * the grid position kept in loadingOlderRecPosition.
     */
    private void updateAdapter(ArrayList<PadRecording> recordings)
    {
        sortRecordingsListByTime(recordings, false);
        adapter = new PadRecordingsGridViewAdapter(this, context, recordings);
        updateNumberOfRecordings();
        gridView.setAdapter(adapter);
        gridView.invalidate();
        gridView.setSelection(loadingOlderRecPosition);
    }

    private void updateNumberOfRecordings()
    {
        // Shows the size of the shared map, for example "[12]", which can differ from the number
        // of grid items.
        textViewCount.setText("[" + AppParams.listRecordings.size() + "]");
    }

    /**
     * On yes, the recording is removed from the shared map by its dbID and from the adapter list
     * by position, and the grid is rebuilt. On no, the adapter is told to cancel the pending
     * delete.
     */
    public void deleteSelected(int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.deleteRecording))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dbID has to be read before the next line removes the item at that
                        // position.
                        AppParams.listRecordings.remove(adapter.getItem(position).dbID);
                        adapter.getRecordings().remove(position);
                        updateResultsInUi();
                    }
                }
                )
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        adapter.cancelDelete();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Called for actions "679" (true) and "677" (false). Disabling the grid blocks new play
     * requests while the connection is down.
     */
    public void updateTCPConnection(boolean connected)
    {
        if (connected)
        {
            gridView.setEnabled(true);
        }
        else
        {
            gridView.setEnabled(false);
        }
    }

    /**
     * Handles the reply to a "28" play request. A result of 0 stops the 5 s timeout and fires the
     * failure event. A result of 1 fires the start event and swaps the timeout for a 150 ms
     * progress poll. Any other result fires nothing, so the timeout timer keeps running and
     * reports a failure after 5 s.
     */
    private void recordingReply()
    {
        if (AppParams.crtPlayingRecording.result == 0)
        {
        	cancelTimerRecording();
            RecordingListener._fireFailedPlaying();
        }
        else if (AppParams.crtPlayingRecording.result == 1)
        {
        	RecordingListener._fireStartPlaying("");
            cancelTimerRecording();
            timerRecording = new Timer();
            timerRecording.schedule(new TimerTask()
            {
                public void run()
                {
                   	SM.Debug("#############", "LENGTH: " + AppParams.crtPlayingRecording.bytes_length + " | " + AppParams.crtPlayingRecording.bytes_received);
                    // Playback ends when no more than 4096 bytes remain, for example bytes_length
                    // 100000 and bytes_received 96000, since 96000 + 4096 = 100096 >= 100000. It
                    // also ends when bytes_received has stayed the same for 10 ticks in a row,
                    // about 1.5 s.
                    if (AppParams.crtPlayingRecording.bytes_length <= (AppParams.crtPlayingRecording.bytes_received + 4096) || numberOfTimes >= 10)
                    {
                    	cancelTimerRecording();
                    	RecordingListener._fireFinishPlaying();
                    }
                    //compare to see if we have received anything from server

                    if (lastBytesValues == AppParams.crtPlayingRecording.bytes_received)
                        numberOfTimes++;
                    else
                        numberOfTimes = 0;

                    lastBytesValues = AppParams.crtPlayingRecording.bytes_received;
                }
            }, 150, 150);
            // The loading dialog stays up from the click until the server confirms playback.
            loadingDialog.cancel();
        }
        else
        {
            int result = AppParams.crtPlayingRecording.result;
        }
    }

    /**
     * Runs on the UI thread and dispatches on the action string. Action "227" carries a recording
     * list, "228" a play reply, and "679"/"677" enable or disable the grid.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals("226"))
            {
                updateResultsInUi();
            }
            else if (action.equals("227"))
            {
                // In DEMO mode the list is taken from the values of AppParams.listRecordings
                // instead of the intent. Their order does not matter, because updateAdapter sorts
                // them.
                if (AppParams.DEMO)
                {
                    ArrayList<PadRecording> recordings = new ArrayList<PadRecording>();
                    Iterator it = AppParams.listRecordings.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<Integer, PadRecording> pairs = (Map.Entry<Integer, PadRecording>) it.next();
                        recordings.add(pairs.getValue());
                    }
                    updateResultsInUi(recordings);
                    return;
                }
                SerializedObject serializedOject = (SerializedObject) intent.getSerializableExtra("extra");
                // The payload is used only when its own type matches "227"; otherwise the
                // broadcast is ignored.
                if (serializedOject != null && serializedOject.getType().equals("227"))
                {
                    ArrayList<PadRecording> recordings = (ArrayList<PadRecording>) serializedOject.getObject();
                    updateResultsInUi(recordings);
                }
            }
            else if (action.equals("228"))
            {
                recordingReply();
            }
            else if (action.equals("679"))
            {

                updateTCPConnection(true);
            }
            else if (action.equals("677"))
            {

                updateTCPConnection(false);
            }
        }
    };

    /**
     * The same receiver is registered once for each of the five actions it handles in onReceive.
     */
    private void registerBroadcastIntents()
    {
        IntentFilter intentFilter = new IntentFilter("226");
        registerAppReceiver(intentFilter);
        intentFilter = new IntentFilter("227");
        registerAppReceiver(intentFilter);
        intentFilter = new IntentFilter("228");
        registerAppReceiver(intentFilter);
        intentFilter = new IntentFilter("679");
        registerAppReceiver(intentFilter);
        intentFilter = new IntentFilter("677");
        registerAppReceiver(intentFilter);
    }

    /**
     * The RECEIVER_NOT_EXPORTED flag exists from API 33, and with it broadcasts from other apps do
     * not reach mReceiver. Older versions use the two-argument form.
     */
    private void registerAppReceiver(IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(mReceiver, filter);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        // Outside DEMO mode, a tap while idle sends "28" with the item's dbID, marks the item as
        // pending, shows the loading dialog and starts a 5 s timeout. recordingReply cancels that
        // timeout when a reply arrives. In DEMO mode a tap only toggles the highlight locally:
        // tapping the highlighted item clears it, and tapping another item moves it there.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (!AppParams.DEMO && lastView == null)
            {
                // The transfer counters are zeroed so the stall check in recordingReply starts
                // fresh for this recording.
                AppParams.crtPlayingRecording.bytes_received = 0;
                numberOfTimes = 0;
                lastBytesValues = 0;
                parentTab.executeNetworkStuff(new String[]{"28", String.valueOf(adapter.getItem(position).dbID)});
                lastView = view;
                lastViewPosition = position;
                if (!loadingDialog.isShowing())
                {
                    loadingDialog.show();
                }
                timerRecording = new Timer();
                timerRecording.schedule(new TimerTask()
                {
                    public void run()
                    {
                        myHandler.post(new Runnable()
                        {
                            public void run()
                            {
                            	RecordingListener._fireFailedPlaying();
                            }
                        });
                    }
                }, 1000 * 5);
            } else
            {
                //DEMO
                if (AppParams.DEMO)
                {
                    if (lastViewPosition == position)
                    {
                        adapter.changePlaying(position, false);
                        lastViewPosition = -1;
                    } else
                    {
                        if (lastViewPosition != -1)
                        {
                            adapter.changePlaying(lastViewPosition, false);
                        }
                        adapter.changePlaying(position, true);
                        lastViewPosition = position;
                    }
                }
            }
        }
    };

    /**
     * Example with isAsc false: timeGMT values 100 (arg0) and 200 (arg1) give signum(100) = 1, so
     * the item with 100 sorts after the one with 200, placing larger timeGMT first. With isAsc
     * true the sign and the order flip.
     */
    private void sortRecordingsListByTime(ArrayList<PadRecording> list, final boolean isAsc)
    {
        Collections.sort(list, new Comparator<PadRecording>()
        {
            public int compare(PadRecording arg0, PadRecording arg1)
            {
                return Integer.signum((isAsc ? -1 : 1) * (int) (arg1.timeGMT - arg0.timeGMT));
            }
        });
    }
}
