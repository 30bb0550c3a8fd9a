/*
 * Displays the request queue's state: current request count, maximum parallel requests, processed
 * count, and a read-only listing of queued entries. Captions and values sit in a two-column grid,
 * with the listing spanning both columns below. Callers push values in through the three public
 * setters. The panel keeps no data of its own beyond the label and pane text.
 */
package com.hp.tis.ewo.clienttools.services.request.debugger.panels;

import com.hp.tis.ewo.clienttools.services.request.debugger.utils.GridBagProvider;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.RequestEntry;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class RequestQueuePage extends javax.swing.JPanel {
    
    final private String CURR_NUM_REQ = "Current numbers of Request:";
    final private String MAX_PARR_REQ = "Maximal Parallel Requests:";
    final private String REQ_PROCESSD = "Requests Processed:";
    final private String CURR_REQ_QUE = "Current Request Queue";
        
    private javax.swing.JLabel L_curr_num_req;
    private javax.swing.JLabel L_max_parr_req;
    private javax.swing.JLabel L_req_processd;
    
    private javax.swing.JLabel L_V_curr_num_req;
    private javax.swing.JLabel L_V_max_parr_req;
    private javax.swing.JLabel L_V_req_processd;
    
    private javax.swing.JScrollPane scroller;
    private javax.swing.JTextPane txtpn_req_que;
    

    public RequestQueuePage() {
        this.initLayout();
    }

    private void initLayout() {

        // Components must exist before the formatting and layout steps below use them.
        initComponents();

        GridBagConstraints gbc;

        /* format */
        scroller.setViewportView(txtpn_req_que);
        scroller.setBorder( BorderFactory.createTitledBorder(CURR_REQ_QUE)); 
        txtpn_req_que.setEditable(false);
        txtpn_req_que.setFont(new Font("Arial", Font.PLAIN, 9));
        
        /* layout */
        setLayout(new GridBagLayout());

        // layout: request queue group
        gbc = GridBagProvider.initGridBagConstraints();
        add(L_curr_num_req, gbc);
        gbc.gridx++;
        add(L_V_curr_num_req, gbc);
        
        gbc.gridx = 0;
        gbc.gridy++;
        add(L_max_parr_req, gbc);
        gbc.gridx++;
        add(L_V_max_parr_req, gbc);
        
        gbc.gridx = 0;
        gbc.gridy++;
        add(L_req_processd, gbc);
        gbc.gridx++;
        add(L_V_req_processd, gbc);
        
        gbc.gridx = 0;
        gbc.gridy++;
        // The listing spans both columns and takes all spare vertical space, so the rows above
        // stay at their preferred height.
        gbc.gridwidth = 2;
        gbc.weighty=1.0;
        gbc.fill = GridBagConstraints.BOTH;
        add(scroller, gbc);
        
    }

    private void initComponents() {
        
        L_curr_num_req = new JLabel(CURR_NUM_REQ);
        L_max_parr_req = new JLabel(MAX_PARR_REQ);
        L_req_processd = new JLabel(REQ_PROCESSD);

        L_V_curr_num_req = new JLabel("-");
        L_V_max_parr_req = new JLabel("-");
        L_V_req_processd = new JLabel("-");

        scroller = new JScrollPane();
        txtpn_req_que = new javax.swing.JTextPane();
    }
    
    /**
     * Each call replaces the count and the whole listing, one entry per line via toString. For
     * example, entries A and B give count 2 and text "A\nB\n", while an empty list gives 0 and an
     * empty pane. A null list throws a NullPointerException at size().
     */
    public void updateRequestQueue(List<RequestEntry> entries){
        L_V_curr_num_req.setText(String.valueOf(entries.size()));
        Iterator<RequestEntry> iterator = entries.iterator();
        StringBuffer b = new StringBuffer();
        for (; iterator.hasNext();) {
            b.append(iterator.next().toString() + "\n");
        }
        txtpn_req_que.setText(b.toString());
    }
    
    public void setStaticValuesRequestQueue(int maxThreads){
        // Writes maxThreads as plain decimal text into the Maximal Parallel Requests value label.
        L_V_max_parr_req.setText(String.valueOf(maxThreads));
        
    }
    
    public void setProcessedRequests(int number){
        // Overwrites the processed-requests value with the given count.
        L_V_req_processd.setText(String.valueOf(number));
    }
}
