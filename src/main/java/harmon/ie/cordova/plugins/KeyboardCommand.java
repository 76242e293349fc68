/*
 * Shows, hides or toggles the Android soft keyboard for the Cordova web view. Each action looks up
 * the InputMethodManager from the activity.
 */
package harmon.ie.cordova.plugins;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import harmon.ie.cordova.BaseCommand;

import org.json.JSONObject;

public class KeyboardCommand extends BaseCommand {
  public void onActionOpenKeyboard(String callbackId, JSONObject data) throws Exception {
    InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
    imm.showSoftInput(webView.getView(), InputMethodManager.SHOW_IMPLICIT);
  }
  
  public void onActionCloseKeyboard(String callbackId, JSONObject data) throws Exception {
    InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hiding needs the window token of the web view's window, not the view itself.
    imm.hideSoftInputFromWindow(webView.getView().getWindowToken(), 0);
  }
  
  public void onActionToggleKeyboard(String callbackId, JSONObject data) throws Exception {
    InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The toggle flips the current keyboard state, so calling it twice restores the original
    // state.
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
  }
}
