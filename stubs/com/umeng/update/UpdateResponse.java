/* Stand-in for the app-update library's reply about a newer version; this stand-in never has one. */
package com.umeng.update;

/**
 * Carries no fields in this stub, unlike the library's reply.
 */
public class UpdateResponse {
}
