/*
 * Shows a read-only, scrollable log of processed requests, with a button below that empties it.
 * Entries arrive through addRequestLogEntry and are prepended, so the newest appears first.
 */
package com.hp.tis.ewo.clienttools.services.request.debugger.panels;

import com.hp.tis.ewo.clienttools.services.request.debugger.utils.GridBagProvider;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.RequestEntry;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;

public class RequestLogPage extends javax.swing.JPanel {


    private final String PROC_REQ = "Processed Requests";
    private final String CLEAR = "Clear Log";

    private javax.swing.JScrollPane scroller;
    private javax.swing.JTextPane txtpn_proc_req;
    private javax.swing.JButton btnClear;

    public RequestLogPage() {
        this.initLayout();
    }

    private void initLayout() {

        // initComponents must run before initActions and the formatting below, because both use
        // the components it creates.
        initComponents();

        initActions();

        GridBagConstraints gbc;

        /* format */
        scroller.setBorder( BorderFactory.createTitledBorder(PROC_REQ)); 
        scroller.setViewportView(txtpn_proc_req);
        txtpn_proc_req.setEditable(false);
        txtpn_proc_req.setFont(new Font("Arial", Font.PLAIN, 9));

        /* layout */
        setLayout(new GridBagLayout());

        // layout: request log group
        gbc = GridBagProvider.initGridBagConstraints();
        // The scroller takes all spare space in both directions. The button row below resets fill
        // and weights so the button keeps its preferred size.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty=1.0;
        gbc.weightx=1.0;
        add(scroller, gbc);
        
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
        add(btnClear, gbc);


    }
    
    private void initActions(){
        btnClear.addActionListener (new java.awt.event.ActionListener() { 
            public void actionPerformed(java.awt.event.ActionEvent e) { 
                // Clearing only empties the text pane, so later entries start a fresh log.
                txtpn_proc_req.setText("");
            } 
        });
    }

    private void initComponents() {
       
        txtpn_proc_req = new javax.swing.JTextPane();
        scroller = new javax.swing.JScrollPane();
        btnClear = new javax.swing.JButton(CLEAR);
    }

    /* Interface */
    public void addRequestLogEntry(RequestEntry entry){
        // The whole text is rebuilt on each call with the new entry on top. For example, adding B
        // to an empty log gives "B\n", and then adding C gives "C\nB\n".
        txtpn_proc_req.setText(entry.toString() + "\n"
                + txtpn_proc_req.getText());
    }

}
