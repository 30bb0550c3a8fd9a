/*
 * Filters AWT events for a modal-style dialog: while this queue is installed, any key or mouse
 * event whose source is not the dialog is dropped. All other events are dispatched normally. pop
 * is made public so callers can remove the queue again.
 */
package com.hp.tis.ewo.clienttools;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EmptyStackException;

/**
 * The Class PublicEventQueue filters awtevents.
 * Discards mouse/key events that are not addressed to the given dialog.
 */
class PublicEventQueue extends EventQueue
{
    /**
     * Compared by identity, so events whose source is a child component of the dialog are dropped
     * too.
     */
    Dialog dialog; //the dialog, events for were allowed
    
    private static final UniversalLogService logger =
            UniversalLoggerFactory.getLogger(PublicEventQueue.class);
    
    public PublicEventQueue(Dialog dialog)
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
    
    protected void dispatchEvent(AWTEvent awtEvent)
    {
        logger.debug("Thread "+Thread.currentThread().getName());
        int id = awtEvent.getID();
        // && binds tighter than ||, so each event kind needs both its id range and its instanceof
        // check.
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
        logger.debug("dispatchEvent NEW ALLOWING Event "+awtEvent);
        super.dispatchEvent(awtEvent);    
    }
}
