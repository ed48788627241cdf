/*
 * Stand-in for the ANT+ plug-in library (not served by any registry): why a scan stopped. The app
 * only logs it, and this stand-in's scans stop only when the app closes them, so no reason is
 * ever reported.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Empty, unlike the library's enum.
 */
public enum RequestAccessResult
{
}
