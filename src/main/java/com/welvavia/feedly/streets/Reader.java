/*
 * Extends Service with a request taking an article id and a JSON callback task.
 */
package com.welvavia.feedly.streets;

import org.json.JSONObject;

public class Reader extends Service {
  public void askLikeArticle(String articleId, Task<JSONObject> task, Object... in) {
  }
}
