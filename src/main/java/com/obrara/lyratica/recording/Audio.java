/*
 * A class with no members.
 */
package com.obrara.lyratica.recording;

public class Audio {
}
