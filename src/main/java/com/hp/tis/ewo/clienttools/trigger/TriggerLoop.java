/*
 * Holds registered triggers and runs them in registration order. A failing trigger's stack trace
 * is printed and the remaining triggers still run. isPerformanceTest is true only for the exact
 * property value true.
 */
package com.hp.tis.ewo.clienttools.trigger;

import java.util.Vector;

public class TriggerLoop {

    private Vector<TriggerInterface> tLoop = new Vector<TriggerInterface>();

    public TriggerLoop() {
    }

    public boolean isPerformanceTest() {

        String performance = System.getProperty("ewa.client.connectivity.performance");
        if (performance != null && performance.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    public void register(TriggerInterface trigger) {
        tLoop.add(trigger);
    }

    public void run() {

        for(int i=0; i<tLoop.size();i++){
            try{
                TriggerInterface obj = tLoop.elementAt(i);
                obj.execute();
            }catch(Throwable t){
                t.printStackTrace();
            }


        }


    }

}
