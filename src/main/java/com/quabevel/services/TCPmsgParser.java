/*
 * Drains messages queued in TCPhandler.msgList on its own thread and turns each one into a
 * callback on every registered ITCPListener. The constructor starts the thread. Its run loop polls
 * the shared list about once a millisecond, skips null or not-OK messages, and switches on the
 * opcode to pick a private fire method. Each fire method wraps the current _msg in a TCPEvent and
 * hands it to the listeners in list order. The listener list is static, so every parser instance
 * and the public static connection-state methods reach the same listeners. Stop ends the loop by
 * clearing run and interrupting the thread.
 */
package com.quabevel.services;

import com.quabevel.interfaces.ITCPListener;
import com.quabevel.interfaces.TCPEvent;
import com.quabevel.lib.SM;
import com.quabevel.lib.TCPmsg;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements Runnable so the thread created in the field initializer runs this object's loop.
 */
public class TCPmsgParser implements Runnable{

	// copy on write: the firing methods lock the class or the instance, so a listener added or removed meanwhile must not break their iteration
	private static List<ITCPListener> _listeners = new CopyOnWriteArrayList<ITCPListener>(); 
	
	/**
	 * Written by the run loop just before a fire method is called, and read by that fire method on
	 * the same thread; it keeps the last polled message after dispatch.
	 */
	private TCPmsg _msg; // current message
	
	/**
	 * Checked at the top of each loop pass; once false, the loop exits after the current pass.
	 */
	public boolean run = true;
	private Thread TCPmsgParserThread = new Thread(this, "TCPmsgParserThread");
	
	
	//Constructor
	public TCPmsgParser(){
		// The loop may already be polling before any listener is added; messages dispatched then
		// are consumed and reach no one.
		TCPmsgParserThread.start();		
	}

	
	//synchronized method for adding listeners
    public synchronized void addTCPListener(ITCPListener l) {   
    	// Locks this instance, but the list is static and shared by all instances; duplicates are
    	// kept, so a listener added twice is called twice per event.
    	_listeners.add(l);
    }
    
    //synchronized method for removing listeners
    public synchronized void removeTCPListener(ITCPListener l) {   
    	// Removes only the first matching occurrence, so a listener added twice still receives
    	// each event once.
    	_listeners.remove(l);
    }

    //synchronized method for clearing listeners
    public synchronized void clearITCPListeners() {   
    	// Also drops listeners registered through any other instance, since the list is static.
    	_listeners.clear();
    }
    
    /**
     * Not synchronized; counts the shared static list, duplicates included.
     */
    public int getListenersSize(){
    	return _listeners.size();
    }
    
    //method for firering event for login
    private synchronized void _fireLoginEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        // The iterator reads a snapshot taken here, so a listener added or removed during the
        // callbacks is seen from the next event on. Every non-static fire method follows this
        // pattern and differs only in the callback it calls.
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           // A listener that throws ends this loop, so later listeners miss the event and the
           // exception reaches the catch in run.
           iterator.next().onLoginReceived(event);
        }
    }

    //method for firering event for gps update
    private synchronized void _fireGPSEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onGPSReceived(event);
        }
    }
    
    //method for firering event for SMS
    private synchronized void _fireSMSEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onSMSReceived(event);
        }
    }
    
    //method for firering event for last SMS 
    private synchronized void _fireLastSMSEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onLastSMSsReceived(event);
        }
    }
    
    //method for firering event for vehicle list update
    private synchronized void _fireVehEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onVehiclesReceived(event);
        }
    }

    //method for firering event for new SMS
    private synchronized void _fireNewSMS() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onNewSMSReceived(event);
        }
    }
    
    //method for firering event for SMS positive confirmation reply from server
    private synchronized void _fireSMSconfirm() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onSMSAckReceived(event);
        }
    }

    //method for firering event for last positions received
    private synchronized void _fireLastPos() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onLastPositionsReceived(event);
        }
    }

    //method for firering event for radio message
    private synchronized void _fireRadioEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onRadioMsgReceived(event);
        }
    }
    
    //method for firering event for history positions
    private synchronized void _fireHistPos() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onHistoryPositionsReceived(event);
        }
    }

    //method for firering event for history count
    private synchronized void _fireHistCount() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onHistoryPositionsCountReceived(event);
        }
    }
    
    //method for firering event for sending saved alarms 
    private synchronized void _fireAlarmList() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onAlarmsReceived(event);
        }
    }
    
    //method for firering event for alarm acknowledge
    private synchronized void _fireAlarmACK() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onAlarmAckReceived(event);
        }
    }
    
    //method for firering event for live alarms
    private synchronized void _fireAlarmLive() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().alarmLiveRecv(event);
        }
    }
    
    //method for firering event for recordings list
    private synchronized void _fireRecordList() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onRecordingsListReceived(event);
        }
    }

    //method for firering event for record play 
    private synchronized void _fireRecordPlay() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onRecordingPlayReceived(event);
        }
    }

    //method for firering event for poll reply
    private synchronized void _firePOLLEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onPollReceived(event);
        }
    }

    private synchronized void _fireConnectionReplyEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onConnectionReplyReceived(event);
        }
    }
    
    private synchronized void _fireContactsReceivedEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onContactsListReceived(event);
        }
    }
    
    private synchronized void _fireRecordingsReceivedEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           // Same callback as _fireRecordList, so opcodes 49 and 227 both end in
           // onRecordingsListReceived.
           iterator.next().onRecordingsListReceived(event);
        }
    }

    private synchronized void _fireTextMessagesReceivedEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onTextMessagesListReceived(event);
        }
    }
    
    private synchronized void _fireRecordingPlayReceivedEvent() {   
        TCPEvent event = new TCPEvent(this, _msg);
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           // Same callback as _fireRecordPlay, so opcodes 38 and 228 both end in
           // onRecordingPlayReceived.
           iterator.next().onRecordingPlayReceived(event);
        }
    }

    /**
     * Static and locked on the class, so it runs on the caller's thread and does not wait for the
     * instance lock held by the parser thread; listeners get only the flag, not a TCPEvent.
     */
    public static synchronized void _fireTCPConnectionDownEvent(boolean previuosWasConnectionUp) {   
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onTCPConnectionDown(previuosWasConnectionUp);
        }
    }
    
    public static synchronized void _fireTCPConnectionUpEvent(boolean previuosWasConnectionUp) {   
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onTCPConnectionUp(previuosWasConnectionUp);
        }
    }
    
    public static synchronized void _fireonTCPConnectionStatusEvent(boolean isConnectionUp, boolean previuosWasConnectionUp) {   
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onTCPConnectionStatusReceived(isConnectionUp, previuosWasConnectionUp);
        }
    }
    
    //PERSISTENT CONNECTION EVENT
    public static synchronized void _firePONGReceivedEvent() {   
        // Listeners receive no arguments and only learn that a reply arrived.
        Iterator<ITCPListener> iterator = _listeners.iterator();
        while(iterator.hasNext()){
           iterator.next().onPONGReceived();
        }
    }
    
	
    @Override
	public void run() {
		while(this.run){

			// Pauses about 1 ms on every pass, including when the list is empty, so an idle parser
			// polls rather than blocks.
			sleep(1);

			// A null list is treated like an empty one, and the pass is retried after the next
			// sleep.
			if(TCPhandler.msgList == null || TCPhandler.msgList.isEmpty())
				continue;
			
				try {
				
					// get the first message from the hadler
					_msg = null;
					// poll removes the head, so each message is dispatched at most once; because
					// _msg was reset just before, a throwing poll leaves it null for the catch
					// below.
					_msg = TCPhandler.msgList.poll(); 
	
					// Messages whose OK flag is false are dropped without any event.
					if(_msg == null || !_msg.OK)
						continue ;
					
					// An opcode that is not listed matches no case, and its message is dropped
					// silently. For example, opCode 137 lands in the live-alarm group and calls
					// alarmLiveRecv on each listener.
					switch(_msg.opCode){
						case 40: _fireLoginEvent();  break;
						case 41: _fireVehEvent(); break;	
						case 42: _fireSMSEvent(); break;						
						case 43: _fireLastSMSEvent(); break;
						case 45: _fireLastPos(); break;
						case 46: _fireHistPos(); break;
						case 47: _fireAlarmList(); break;
						case 48: _fireAlarmACK(); break;
						// live alarms
						case 135:
						case 137:
						case 140:
						case 136:
						case 138:
							_fireAlarmLive(); break;
						case 225: _fireTextMessagesReceivedEvent(); break; 
						case 226: 
							// The 15 ms wait runs on the parser thread, so every later message is
							// held back by it as well.
							sleep(15);
							_fireContactsReceivedEvent(); break;
						case 227: _fireRecordingsReceivedEvent(); break; 
						case 228: _fireRecordingPlayReceivedEvent(); break;
						
						case 86: _fireHistCount(); break;
						case 49: _fireRecordList(); break;
						case 38: _fireRecordPlay(); break;
						case 50: _fireRadioEvent(); break;
						
						case 219: _fireConnectionReplyEvent(); break;
						case 131: _fireGPSEvent(); break;
						case 132: _fireNewSMS(); break;
						
						case 224:  // confirm SMS reply
						// Both 224 and 242 end in onSMSAckReceived.
						case 242: _fireSMSconfirm(); break;
						case 231: _firePOLLEvent(); break;
						
					}	
				} catch (Exception e) {
					// _msg is null here only when poll itself threw, since it was reset just
					// before. In that case the head of the list is removed so the loop moves past
					// it. An exception from a listener leaves _msg set, so nothing more is
					// removed.
					try {
						// a message that a listener failed on was already taken by poll
						if(_msg == null && TCPhandler.msgList.size() > 0)
							_msg = TCPhandler.msgList.remove(0);
					} catch (NoSuchElementException e1) {
						// The list can be emptied between the size check and the removal; that
						// case is only logged.
						SM.Exception("TCP msg Parser","NoSuchElementException");													
					}
				}
	
		} // THE MAIN RUNNING LOOP

		// Reached only after run has been cleared.
		SM.Debug("TCPmsgParser listen thread stoped.");
		
	} // run()

	/* Sleep X milliseconds */
	private void sleep(int miliseconds) {

		// An interrupt ends the sleep early and is swallowed without restoring the interrupt flag,
		// so the loop ends through the run field, not the interrupt.
		try {
			Thread.sleep(miliseconds);
		} catch (InterruptedException e) {
		}
	}

	public void clearMsgList(){
		// Empties the handler's shared queue, so unpolled messages are lost; a message already
		// taken into _msg is still dispatched.
		TCPhandler.msgList.clear();
	}
	
	public void Stop(){
		this.run = false;
		// The field is nulled before the interrupt, so a second Stop call skips the interrupt and
		// only logs again.
		if(TCPmsgParserThread != null){
			Thread moribund = TCPmsgParserThread;
			TCPmsgParserThread = null;
			// Cuts short a pending sleep so the loop rechecks run sooner; Stop does not wait for
			// the thread to finish.
			moribund.interrupt();
		}
		SM.Debug("Stoping TCPmsgParser");
	}
	
}
