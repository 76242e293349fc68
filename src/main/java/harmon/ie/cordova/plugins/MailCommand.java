/*
 * Sends mail for the web layer. onActionOpenComposer reads the recipient, subject, body,
 * attachments and links from the JSON, builds an HTML body, and passes everything to the mail
 * provider as an anonymous Mail. The Cordova callback id is pushed to an int id before sending,
 * and the method returns a delayed result. Later the provider's listener calls sendFinished, which
 * pops that id and answers the web side with success or a structured error.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.R;
import harmon.ie.cordova.BaseCommand;
import harmon.ie.services.mail.Mail;
import harmon.ie.services.mail.MailListener;
import harmon.ie.services.providers.HarmonieServices;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailCommand extends BaseCommand {
    private static final String TO = "to";
    private static final String SUBJECT = "subject";
    private static final String ATTACHMENT = "attachment";
    private static final String LINK = "link";
    private static final String BODY = "body";
    private static final String ATTACH_LOG = "attachLog";

    public Object onActionOpenComposer(String callbackId, JSONObject json) throws Exception {
        int id = push(callbackId);
        String[] recipients = null;
        String to = json.optString(TO, null);
        final String subject = json.optString(SUBJECT, null);
        Object attach = json.opt(ATTACHMENT);
        Object link = json.opt(LINK);
        String body = json.optString(BODY, null);
        // Only the string "true" (any case) or a JSON true turns on log attachment; a missing key
        // gives null, which parseBoolean treats as false.
        Boolean attachLog = Boolean.parseBoolean(json.optString(ATTACH_LOG, null));

        ArrayList<String> filesPath = new ArrayList<>();
        // "attachment" may be one object or an array of objects, each with a localFilePath; any
        // other type adds no files, and an element without that key makes getString throw out of
        // this method.
        if (attach instanceof JSONArray) {
            JSONArray array = (JSONArray) attach;
            for (int i = 0; i < array.length(); i++) {
                filesPath.add(getFilePath(array.getJSONObject(i)));
            }
        } else if (attach instanceof JSONObject) {
            filesPath.add(getFilePath((JSONObject) attach));
        }

        if (attachLog) {
            for (File file : HarmonieServices.getLoggerProvider().getLogFiles()) {
                filesPath.add(file.getAbsolutePath());
            }
        }

        final String[] attachmentPaths = filesPath.toArray(new String[0]);

        // A non-null body is followed by two line breaks before the links; for body "Hi" and one
        // link with caption "Doc" and url "u" the result is "Hi<br><br>Doc:<br>u<br>".
        String htmlBuilder = (body == null) ? "" : body + "<br><br>";
        if (link instanceof JSONArray) {
            JSONArray array = (JSONArray) link;
            for (int i = 0; i < array.length(); i++) {
                htmlBuilder += getLink(array.getJSONObject(i));
            }
        } else if (link instanceof JSONObject) {
            htmlBuilder += getLink((JSONObject) link);
        }

        // Only a single recipient is supported; when "to" is absent the Mail reports null
        // recipients.
        if (to != null) {
            recipients = new String[]{to};
        }

        final String[] finalRecipients = recipients;
        final String htmlBody = htmlBuilder;

        // Sending is asynchronous: the result arrives through the listener, which passes the
        // pushed id to sendFinished.
        HarmonieServices.getMailProvider().send(
                new Mail() {
                    @Override
                    public String subject() {
                        return subject;
                    }

                    @Override
                    public String[] recipients() {
                        return finalRecipients;
                    }

                    @Override
                    public String htmlBody() {
                        return htmlBody;
                    }

                    @Override
                    public String[] attachments() {
                        return attachmentPaths;
                    }
                },
                new MailListener() {
                    @Override
                    public void sendFinished(boolean sent) {
                        MailCommand.this.sendFinished(sent, id);
                    }
                }
        );
        return createDelayedResult();
    }

    public void sendFinished(boolean sent, int id) {
        // Rebuilds a CallbackContext on the web view from the popped id so the original JavaScript
        // call gets its answer.
        String callbackContextId = pop(id);
        CallbackContext callbackContext = new CallbackContext(callbackContextId, webView);
        try {
            if (sent) {
                getLog().debug("email sent");
                callbackContext.success();
            } else {
                // On failure the error payload is {"data": {error, title, message}}, with title
                // and message taken from string resources.
                JSONObject errorDetails = new JSONObject();
                getLog().debug("MFMailComposeResultFailed");
                errorDetails.put("error", "MFMailComposeResultFailed");
                errorDetails.put("title", getString(R.string.send_attachment));
                errorDetails.put("message", getString(R.string.unable_to_send_the_attachment_));
                JSONObject err = new JSONObject();
                err.put("data", errorDetails);
                callbackContext.error(err);
            }
        } catch (Exception e) {
            getLog().error(e.toString());
            // If building the error object throws, a plain error string is sent instead so the
            // callback still gets an error.
            callbackContext.error("MFMailComposeResultFailed");
        }
    }

    public String getFilePath(JSONObject attach) throws Exception {
        return attach.getString("localFilePath");
    }

    public String getLink(JSONObject link) throws Exception {
        return link.getString("caption") + ":<br>" + link.getString("url") + "<br>";
    }
}
