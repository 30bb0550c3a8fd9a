/*
 * Stand-in for the client applications (the two online ones that the server's JNLP starts and the
 * standalone ones), which these machines lack. It opens the server side of the application's
 * channel as the applications do (a CommChannel server: same name, same session suffix), prints
 * each request it receives, says so on <bring_to_front />, and ends on <terminate>.
 *
 * Usage: ClientApplicationStandIn [<application type 1-4 of EWAnetChannelConstants> | <channel name>]
 *        (default 1, WIS-Net)
 * Settings: none of its own; the native stand-in reads HPWIN32_ROOT.
 */
package com.hp.tis.ewo.standin;

import com.hp.tis.ewo.common.communication.CommChannel;
import com.hp.tis.ewo.common.communication.EWAnetChannelConstants;

public class ClientApplicationStandIn {
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "1";
        if (name.matches("[1-4]")) {
            name = EWAnetChannelConstants.getChannelName(Integer.parseInt(name));
        }
        CommChannel channel = new CommChannel(name, true, false, CommChannel.USE_DEFAULT_WAIT,
                CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
        System.out.println("listening on channel " + channel.getSessionSafeName());
        String request;
        do {
            request = channel.readString();
            System.out.println("received:\n" + request);
            if (request.contains("<bring_to_front />")) {
                System.out.println("bringing the application to the front");
            }
        } while (!request.contains("<terminate"));
        System.out.println("terminating");
        channel.close();
        System.exit(0);
    }
}
