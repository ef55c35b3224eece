/*
 * Stand-in for the host framework: only named as a field type.
 */
package com.tridium.util;

public class Href2Ord
{
}
