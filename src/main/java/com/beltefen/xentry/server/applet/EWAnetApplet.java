/*
 * Exposes EWANAPIApplet under this package's name without adding members.
 */
package com.beltefen.xentry.server.applet;

import com.hp.tis.ewo.ewanapi.applet.EWANAPIApplet;

public class EWAnetApplet extends EWANAPIApplet
{
}
