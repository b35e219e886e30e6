/*
 * Holds one HTTP request. Its request type, id and method are fixed at construction, along with a
 * base URL that can be changed later. Mutable maps carry string parameters, files, headers and
 * extras, and further fields hold retries, offsets, timing, body and response.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.HashMap;

final class RequestTask {
  protected final RequestType owner;
  protected final String id;
  protected final HttpMethods.HttpMethod kind;
  protected ContentValues stringValues = new ContentValues();
  protected ContentValues fileValues = new ContentValues();
  protected HashMap<String, String> extras = new HashMap<>();
  protected ContentValues headers = new ContentValues();
  public String label;
  protected String target;
  protected String path;
  protected int priority = -1;
  protected int retryCount = -1;
  protected boolean cancelled = false;
  protected boolean persistent = false;
  protected String errorMessage = null;
  protected long startOffset = -1;
  protected long endOffset = -1;
  protected ContentValues params = new ContentValues();
  protected String body;
  protected boolean invalid = false;
  protected boolean parseResponse = false;
  protected String responseData;
  protected String serialKey;
  protected long startTime;
  protected long duration;
  protected int connectRetries;
  protected int responseRetries;

  /**
   * The copy carries over only identity, persistence and target; the maps start empty and the
   * counters take their field defaults, so parameters, headers and body are not carried over.
   */
  protected RequestTask(RequestTask toCopy) {
    owner = toCopy.owner;
    id = toCopy.id;
    kind = toCopy.kind;
    persistent = toCopy.persistent;
    target = toCopy.target;
  }

  protected RequestTask(String uniqueId, RequestType requestType, HttpMethods.HttpMethod method,
      String baseUrl) {
    owner = requestType;
    id = uniqueId;
    kind = method;
    target = baseUrl;
  }

  /**
   * A cancelled request has expired: the queue reports it failed without sending it.
   */
  protected boolean isExpired() {
    return cancelled;
  }

  /**
   * Null and empty URLs both count as empty.
   */
  protected boolean isTargetEmpty() {
    return TextUtils.isEmpty(this.target);
  }

  @Override
  public String toString() {
    // Returns an empty string, so logging a task shows none of its fields.
    return "";
  }
}
