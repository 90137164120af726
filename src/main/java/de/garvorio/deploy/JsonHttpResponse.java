/*
 * Plain holder pairing a text message with a JSONObject; it has no methods, and the fields are
 * package-private.
 */
package de.garvorio.deploy;

import org.json.JSONObject;

class JsonHttpResponse {
    String message;
    JSONObject json;
}
