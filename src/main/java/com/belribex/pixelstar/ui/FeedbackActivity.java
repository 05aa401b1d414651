/*
 * Collects free-text feedback and posts it to the backend, closing the screen when the reply is
 * accepted. onCreate sets the layout, then setupViews looks up the input, submit and back views,
 * then loadData attaches their click listeners, so the lookups must run first. A submit tap checks
 * the network and that the text is not blank. submitContent wraps the text, buildParams builds the
 * signed form fields, and postFeedback sends them with an optional bearer header. The callback
 * parses the reply and either closes the screen or re-enables the button with an error toast.
 */
package com.belribex.pixelstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garnelio.colorin.BindingPrefs;
import com.garnelio.colorin.ApiClient;
import com.garnelio.colorin.BaseActivity;
import com.google.gson.Gson;
import com.garnelio.colorin.R;
import com.garnelio.colorin.RequestCallback;
import com.garnelio.colorin.TextEncoder;
import com.garnelio.colorin.TimeUtils;
import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.ErrorResult;
import com.belribex.pixelstar.entity.FeedbackInfo;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {
  public static FeedbackActivity instance;
  private Button submitButton;
  private EditText contentInput;
  private ImageView backButton;

  /**
   * Launches this screen from the given activity, then applies the enter animation pair right
   * after the launch call so it replaces the default transition.
   */
  public static void startFeedback(Activity activity) {
    Intent intent = new Intent(activity, FeedbackActivity.class);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.a_, R.anim.aa);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.a2);
    setupViews();
    loadData();
  }

  @Override
  protected final void setupViews() {
    this.contentInput = (EditText) findViewById(R.id.bn);
    this.submitButton = (Button) findViewById(R.id.ac);
    this.backButton = (ImageView) findViewById(R.id.a5);
  }

  @Override
  protected final void loadData() {
    this.backButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public final void onClick(View view) {
            onBackPressed();
          }
        });
    this.submitButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public final void onClick(View view) {
            if (!PixelStarApplication.isNetworkAvailable()) {
              Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.br), Toast.LENGTH_SHORT).show();
            } else {
              // Appending an empty string turns the editable text into a String. An input of two
              // spaces passes the length check but fails the trim check, so it gets the second
              // toast.
              String content = FeedbackActivity.this.contentInput.getText() + "";
              if (content.length() == 0) {
                Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.aq), Toast.LENGTH_SHORT).show();
              } else if (content.trim().length() == 0) {
                Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.ar), Toast.LENGTH_SHORT).show();
              } else {
                // Disabled before the request so a second tap cannot post twice; onFailure, which
                // also takes a refused reply, enables it again, and on success the screen closes.
                FeedbackActivity.this.submitButton.setEnabled(false);
                FeedbackActivity.this.submitContent(content);
              }
            }
          }
        });
  }

  @Override
  public void onBackPressed() {
    // Sets the exit animation before the default back handling finishes the activity. The success
    // path also calls this method to close the screen, so it gets the same animation.
    setTransitionAnim(true, 2);
    super.onBackPressed();
  }

  public final void submitContent(String content) {
    FeedbackInfo info = new FeedbackInfo();
    info.setContent(content);
    postFeedback(info);
  }

  private void postFeedback(FeedbackInfo info) {
    String url = ApiClient.baseUrl + "cameraSeries/feedback.php";
    HashMap headers = new HashMap();
    // The Authorization header is added only when the stored token is not an empty string;
    // otherwise the request goes out with no headers.
    if (!"".equals(BindingPrefs.getToken(this))) {
      headers.put("Authorization", "Bearer " + BindingPrefs.getToken(this));
    }
    Map params = buildParams(info);
    ApiClient.postWithHeadersAndParams(url, headers, params, new RequestCallback() {
      @Override
      public final void onSuccess(Object response) {
        handleResponse((String) response);
      }

      @Override
      public final void onFailure(Exception e) {
        FeedbackActivity.this.submitButton.setEnabled(true);
        Toast.makeText(FeedbackActivity.this, FeedbackActivity.this.getResources().getString(R.string.at), Toast.LENGTH_SHORT).show();
      }

      private void handleResponse(String response) {
        Gson mapper = new Gson();
        ErrorResult result = null;
        try {
          result = mapper.fromJson(response, ErrorResult.class);
        } catch (Exception e) {
        }
        // Only a parsed reply with code "0" counts as success; any other reply or an unparseable
        // body leaves the screen open and is handled as onFailure.
        if (result != null && result.getCode() != null && result.getCode().equals("0")) {
          // A non-empty message from the server is shown before the screen closes; a missing or
          // empty one closes the screen without a toast.
          if (result.getMsg() != null && !result.getMsg().equals("")) {
            FeedbackActivity.this.showToast(result.getMsg());
          }

          FeedbackActivity.this.onBackPressed();
        } else {
          // Passing null reuses the failure path's button re-enable and generic error toast; that
          // path does not read the exception.
          onFailure(null);
        }

      }
    });
  }

  private void showToast(String message) {
    try {
      Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      return;
    }

  }

  private static Map<String, String> buildParams(FeedbackInfo info) {
    // The same timestamp is put in the ts field and passed to signParams, so both must come from
    // this one call.
    String timestamp = TimeUtils.currentTimestamp();
    String content = TextEncoder.encode(info.getContent());
    HashMap params = new HashMap();
    params.put("ts", timestamp);
    params.put("appId", ApiClient.appKey);
    params.put("content", content);
    String deviceInfo = PixelStarApplication.getDeviceInfo().getDeviceInfo();
    params.put("deviceInfo", deviceInfo);
    // Sign the request, then append the common parameters
    ApiClient.signParams(params, timestamp);
    ApiClient.addDeviceParams(params);
    return params;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    instance = null;
  }
}
