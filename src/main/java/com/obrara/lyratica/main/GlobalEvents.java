/*
 * Groups event types; CharMsgBoxEvent carries a single text message.
 */
package com.obrara.lyratica.main;

public class GlobalEvents {
    public static class CharMsgBoxEvent {
        public String msg;
    }
}
