/*
 * Declares a class with no members, holding no state or behavior.
 */
package com.cyneza.crm.http;

public class DownloadListener {
}
