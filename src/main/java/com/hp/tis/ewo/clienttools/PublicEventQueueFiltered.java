/*
 * Applies the same key and mouse filter as PublicEventQueue for a single dialog. It also holds
 * back InvocationEvents whose string form contains "InfothekSelectionController". Held events are
 * kept in removedEvents until replayRemovedEvents posts them to the system event queue in the
 * order they were held.
 */
package com.hp.tis.ewo.clienttools;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EmptyStackException;
import java.util.Vector;

/**
 * The Class PublicEventQueue filters awtevents.
 * Discards mouse/key events that are not addressed to the given dialog and
 * holds back selected invocation events until replayRemovedEvents is called.
 */
class PublicEventQueueFiltered extends EventQueue
{
    Dialog dialog; //the dialog, events for were allowed
    /**
     * Vector is synchronized; replayRemovedEvents leaves it unchanged, so calling it twice posts
     * each held event twice.
     */
    Vector<AWTEvent> removedEvents = new Vector<AWTEvent>();
    
    private static final UniversalLogService logger =
            UniversalLoggerFactory.getLogger(PublicEventQueueFiltered.class);
    
    public PublicEventQueueFiltered(Dialog dialog)
    {
        logger.debug("new PublicEventQueue "+dialog);
        this.dialog = dialog;

    }
    
    /**
     * Widens the protected EventQueue.pop to public.
     */
    public void pop() throws EmptyStackException
    {
        super.pop();
    }
    
    public void replayRemovedEvents()
    {
        // Reposts to the toolkit's system queue rather than dispatching the events here directly.
        EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
        logger.info("Queue is "+eq);
        for (int i=0; i < removedEvents.size(); i++)
        {
            eq.postEvent(removedEvents.get(i));  
        }
    }
    /**
     * Drops key and mouse events not sourced from the dialog, holds matching invocation events,
     * and passes everything else to EventQueue.dispatchEvent.
     */
    protected void dispatchEvent(AWTEvent awtEvent)
    {
        logger.info("Thread "+Thread.currentThread().getName());
        int id = awtEvent.getID();
        if (id >= KeyEvent.KEY_FIRST && id <= KeyEvent.KEY_LAST &&
            awtEvent instanceof KeyEvent ||
            id >= MouseEvent.MOUSE_FIRST && id <= MouseEvent.MOUSE_LAST &&
            awtEvent instanceof MouseEvent)
        {
            if (awtEvent.getSource() != dialog)
            {
                logger.info("dispatchEvent DISCARDING not for this dialog " + awtEvent);
                return; //discard the event
            }
        }
        else if (id >= InvocationEvent.INVOCATION_DEFAULT && id <= InvocationEvent.INVOCATION_LAST &&
                 awtEvent instanceof InvocationEvent)
        {
            if (awtEvent.toString().indexOf("InfothekSelectionController") != -1) //kept for a later replay
            {
                logger.info("dispatchEvent REQUEUED INVOCATION " + awtEvent);
                // Returning here means the runnable does not run until the event is replayed.
                removedEvents.add(awtEvent);
                return;
            }
        }
        logger.info("dispatchEvent NEW ALLOWING Event "+awtEvent);
        super.dispatchEvent(awtEvent);    
    }
}
