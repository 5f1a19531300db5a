/*
 * Static helpers that build Android intents to share games and the app, send email, and open
 * store, web and social pages. Game sharing starts in shareGame, which uses the game's store key,
 * its description and the login state to decide the next step: it asks the ShareListener for login
 * or upload, fetches the description from the server, or goes straight to shareGameIntent.
 * shareGameIntent shows a ShareGameDialog whose callbacks lead either to showShareDialogWithGame
 * (the system chooser, via shareIt) or to showSendBySmsComponent (a contact list with a prepared
 * SMS). Server results are stored on the Game object itself, so later calls can skip the network.
 * Cover images are written to one fixed PNG path on external storage, which each share overwrites.
 */
package com.alvovan.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.dialogs.ShareGameDialog;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.invitebysms.ContactsListActivity;
import com.alvovan.lib.listeners.ShareInnerListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Pattern;

public class ShareUtils {
    /**
     * Tag used by getFileFromBitmap when it logs the path it writes.
     */
    private static final String LOG_TAG = ShareUtils.class.getSimpleName();
    /**
     * Extra key under which shareIt puts the game's album id on the share intent.
     */
    public final static String ALBUM_STORE_PK = "album_store_pk";

    private static Toast mToast;

    /**
     * An account whose name matches the email-address pattern opens the email chooser directly;
     * with no such account the user is asked first through a dialog.
     */
    public static void emailShare(Activity activity) {
        if (!isEmailAccountPresented(activity)) {
            showNoEmailError(activity);
        } else {
            showSendEmailFrom(activity);
        }
    }

    /**
     * The dialog is not cancelable, so the user must press a button. "Yes" opens the same email
     * chooser that emailShare uses, and "No" just dismisses the dialog.
     */
    private static void showNoEmailError(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.you_haven_t_email_accounts_yet_are_you_want_to_go_to_account_setup_now_))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showSendEmailFrom(activity);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends a plain-text ACTION_SEND with subject, body and the image attached as a file URI
     * stream, shown in a chooser titled by share_via_. image must be non-null because it is
     * compressed before anything else happens.
     */
    public static void startShareIntentWith(final Activity activity, Bitmap image, String subject, String text) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        // The URI points at the single temporary file, so a later share overwrites the file this
        // intent refers to.
        Uri uri = Uri.fromFile(getFileFromBitmap(image));
        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via_)));

    }


    /**
     * Compresses the bitmap to PNG in memory, then writes the bytes to temporary_file.png at the
     * external storage root. PNG is lossless, so the quality value of 90 has no effect. All
     * exceptions are printed and swallowed, and the File is returned whether or not the write
     * finished.
     */
    private static File getFileFromBitmap(Bitmap image) {
        File bitmapfile;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 90, bytes);
        java.io.FileOutputStream f = null;
        String filepath = null;

        File file = null;
        try {
            filepath = Environment.getExternalStorageDirectory() + File.separator + "temporary_file.png";
            Log.d(LOG_TAG, "filepath " + filepath);
            file = new File(filepath);
            // Deleting and recreating the file means it holds only this image's bytes, never the
            // tail of a larger earlier image.
            if (file.exists())
                file.delete();
            file.createNewFile();
            f = new FileOutputStream(file);

            //write the bytes in file
            f.write(bytes.toByteArray());
            f.flush();
            f.close();
            // Clearing f after a successful close tells the finally block there is nothing left to
            // close; if the write throws, f stays set and the finally block closes it.
            f = null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // If an error happened after the path was built, this still returns that path, whose
        // content may be empty or stale.
        bitmapfile = file;


        return bitmapfile;
    }

    /**
     * The subject is the album name unless metaInfo.overridenSubject is non-empty. The body starts
     * as overridenBody and is replaced by the full description when that is non-empty; for
     * example, a description of "" with overridenBody "Fun" sends "Fun". metaInfo must be non-null
     * here.
     */
    public static void shareGameInfoWith(Activity activity, Game game) {
        String subject = game.getAlbum().getName();
        if (game.metaInfo.overridenSubject != null && !game.metaInfo.overridenSubject.equalsIgnoreCase("")) {
            subject = game.metaInfo.overridenSubject;
        }


        String description = game.metaInfo.overridenBody;
        if (game.getFullDescription() != null && !game.getFullDescription().equalsIgnoreCase("")) {
            description = game.getFullDescription();
        }
        startShareIntentWith(activity, game.coverImage(), subject, description);
    }

    /**
     * The message/rfc822 type limits the chooser mainly to mail apps. The recipient list holds one
     * empty address and the subject is fixed.
     */
    private static void showSendEmailFrom(Activity activity) {
        Intent i = new Intent(Intent.ACTION_SEND);
        String[] recipients = new String[]{"",};
        i.putExtra(Intent.EXTRA_EMAIL, recipients);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, "Kids Games app");
        activity.startActivity(Intent.createChooser(i, activity.getString(R.string.Email)));
    }

    public static void showSendEmailWithFilePath(Activity activity, String path) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("*/*");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(path));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Kids Games app");
        activity.startActivity(emailIntent);
    }

    /**
     * Returns true at the first account whose name matches Android's email-address pattern; with
     * zero accounts, or no match, it returns false.
     */
    private static boolean isEmailAccountPresented(Activity activity) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(activity).getAccounts();
        boolean emailAccount = false;
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                emailAccount = true;
                break;
            }
        }
        return emailAccount;
    }

    /**
     * Opens the feedback page in whichever app handles http view intents; startActivity is not
     * wrapped in try/catch here.
     */
    public static void giveFeedback(Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.kidsgames.example"));
        activity.startActivity(i);
    }

    /**
     * Opens the social page by its plain web URL in a browser-capable app.
     */
    public static void visitFacebookPage(Activity activity) {
        String fb = "http://www.facebook.com/kidsgamespage";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fb));
        activity.startActivity(i);
    }

    public static void visitRatePage(Activity activity, String store) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(store + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the given MarketActivity subclass inside this app with a view action and a "URL"
     * extra.
     */
    public static void visitMarket(BaseActivity activity, Class<? extends MarketActivity> item) {
        Intent viewMarketIntent = new Intent(activity, item);
        viewMarketIntent.setAction(Intent.ACTION_VIEW);
        viewMarketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewMarketIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        viewMarketIntent.putExtra("URL", "http://www.kidsgames.example/games?token=");
        activity.startActivity(viewMarketIntent);

    }

    /**
     * Opens the store's search results for the fixed query; if no app can handle it, a long toast
     * reports the error.
     */
    public static void searchInPlay(Activity activity) {
        String store = "market://search?q=KidsGames";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(store));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    public static void share(Activity activity) {
    }

    /**
     * Opens the store details page of the companion market app; failure is reported with its own
     * error string rather than the generic one.
     */
    public static void getAlvoVanApp(Activity activity) {
        String store = "market://details?id=it.alvovan.market";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(store));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.getAlvoVanError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the full-version web page without catching a missing handler.
     */
    public static void goToFullVersion(BaseActivity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.kidsgames.example/app"));
        activity.startActivity(i);
    }


    /**
     * With no metaInfo or an empty storePk, the game is treated as not yet on the server: the
     * listener gets onLoginNeeded when logged out and onUploadToServerNeeded when logged in. With
     * a storePk and a non-empty description, the share dialog opens at once. Otherwise the
     * description is fetched first, and onGetDescriptionStart and onGetDescriptionFinished bracket
     * the request so the caller can show progress.
     */
    public static void shareGame(Context context,Game game, ShareListener shareListener, boolean showInviteBySms) {

        if (game.metaInfo != null && !TextUtils.isEmpty(game.metaInfo.storePk)) {
            if (!TextUtils.isEmpty(game.getFullDescription())) {
                if (!TextUtils.isEmpty(game.metaInfo.storePk))
                    shareGameIntent(context,game, shareListener, showInviteBySms);
                else {
                    if (!LoginManager.getInstance().isLoggedIn())
                        shareListener.onLoginNeeded();
                    else
                        shareGameIntent(context,game, shareListener, showInviteBySms);
                }
            } else {
                shareListener.onGetDescriptionStart();
                Log.d(LOG_TAG, "Getting share description from server");

                // Callbacks arrive asynchronously and mutate the game in place before continuing
                // to the dialog, so the same Game instance carries the description into later
                // shares.
                ConnectionManager.requestAlbumDescription(game.metaInfo.storePk, new ConnectionManager.OnDescriptionListener() {
                    @Override
                    public void descriptionReceived(DescriptionResponse description) {
                        game.setFullDescription(description.getDescription());
                        game.setHashLinkSuffix(description.getHashLinkSuffix());
                        shareListener.onGetDescriptionFinished();
                        shareGameIntent(context,game, shareListener, showInviteBySms);
                    }

                    @Override
                    public void descriptionNotReceived() {
                        // On failure the description becomes "" so sharing still proceeds. Because
                        // "" counts as empty, the next shareGame call on this game requests it
                        // again; the hash link suffix is left as it was.
                        game.setFullDescription("");
                        shareListener.onGetDescriptionFinished();
                        shareGameIntent(context,game, shareListener, showInviteBySms);
                    }
                });


            }
        } else {
            if (!LoginManager.getInstance().isLoggedIn()) {
                shareListener.onLoginNeeded();
            } else {
                shareListener.onUploadToServerNeeded();
            }
        }


    }

    /**
     * Converts the logged-in user's pk to a string and compares it with the game's authorId; for
     * example, pk 42 becomes "42" and matches authorId "42". The owner, or a logged-in user
     * sharing a game with no author, gets a dialog built with true; everyone else, including
     * logged-out users, gets false. All branches wire the same callbacks: update asks for upload,
     * system share goes to showShareDialogWithGame, and SMS goes to showSendBySmsComponent.
     */
    private static void shareGameIntent(final Context context, final Game game, final ShareListener shareListener, boolean showInviteBySms) {
        String curUserAuthorId = null;
        final String gameAuthorId = game.metaInfo.authorId;

        if (LoginManager.getInstance().isLoggedIn())
            curUserAuthorId = String.valueOf(LoginManager.getInstance().getCurrentAccount().getUser_pk());


        if (!TextUtils.isEmpty(curUserAuthorId) && !TextUtils.isEmpty(gameAuthorId) && gameAuthorId.equals(curUserAuthorId)) {
            ShareGameDialog shareGameDialog = new ShareGameDialog(new ShareInnerListener() {
                @Override
                public void onUpdate() {
                    shareListener.onUploadToServerNeeded();
                }

                @Override
                public void onSystemShare() {
                    showShareDialogWithGame(context, game);
                }

                @Override
                public void onInviteBySms() {
                    showSendBySmsComponent(context, game);
                }
            }, true, showInviteBySms);
            // The context must be an Activity: the dialog is shown through its fragment manager,
            // and any other Context makes this cast throw ClassCastException.
            shareGameDialog.show(((Activity) context).getFragmentManager(), "Share");
        } else if (!TextUtils.isEmpty(curUserAuthorId) && TextUtils.isEmpty(gameAuthorId)) {
            ShareGameDialog shareGameDialog = new ShareGameDialog(new ShareInnerListener() {
                @Override
                public void onUpdate() {
                    shareListener.onUploadToServerNeeded();
                }

                @Override
                public void onSystemShare() {
                    showShareDialogWithGame(context, game);
                }

                @Override
                public void onInviteBySms() {
                    showSendBySmsComponent(context, game);
                }
            }, true, showInviteBySms);
            shareGameDialog.show(((Activity) context).getFragmentManager(), "Share");
        } else {
            ShareGameDialog shareGameDialog = new ShareGameDialog(new ShareInnerListener() {
                @Override
                public void onUpdate() {
                    shareListener.onUploadToServerNeeded();
                }

                @Override
                public void onSystemShare() {
                    showShareDialogWithGame(context, game);

                }

                @Override
                public void onInviteBySms() {
                    showSendBySmsComponent(context, game);
                }
            }, false, showInviteBySms);

            shareGameDialog.show(((Activity) context).getFragmentManager(), "Share");
        }
    }

    /**
     * Builds an HTML snippet that links the album name to its store page by storePk and adds a
     * footer link. Html.fromHtml turns it into styled text for EXTRA_TEXT, and the cover image is
     * attached as a file stream.
     */
    private static void showSystemShareDialogForText(Context context, Game game) {
        String baseUrl = "http://www.kidsgames.example/games/albumStore/";
        String gameURL = baseUrl + game.metaInfo.storePk;

        StringBuilder htmlBuilder = new StringBuilder();


        htmlBuilder.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">" +
                "<head>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\" />" +
                "<title>test html with images</title>" +
                "<style type=\"text/css\">" +
                "<!--" +
                "body,td,th {" +
                "  font-family: Arial, Helvetica, sans-serif;" +
                "  font-size: 12px;   " +
                " color: #000000;" +
                "}" +
                "body {" +
                "  background-color: #FFFFFF;" +
                "}" +
                "a {" +
                "  font-size: 12px;   " +
                " color: #000000;" +
                "}" +
                "a:visited { color: #000000;}" +
                "a:hover {  " +
                " color: #666666;" +
                "}" +
                "a:active {  " +
                "color: #000000;" +
                "}" +
                "-->" +
                "</style>" +
                "</head>");
        htmlBuilder.append("<html><body bgcolor=\"#FFFFFF\">" +
                "<div><table width=\"240\" height=\"360\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">" +
                "<tbody>" +
                "<tr>" +
                "<td align=\"center\" valign=\"top\">");
        htmlBuilder.append(
                "<p><a href=\"http://www.mycompanyurl.com\"><img src=\"http://www.mycompanyurl.com/images/emails/logo_phone.png\" width=\"82\" height=\"22\" vspace=\"5\" border=\"0\"></a><br>");
        // Positional format indexes: %1$s is the album name, %2$s the game URL, %3$s the footer
        // text and %4$s the site home page.
        String html =
                String.format("<!DOCTYPE html>" +
                        "<html>" +
                        "<body>" +
                        "<a href=\"%2$s\" target=\"_blank\">%1$s</a>" +
                        "<p><a href=\"%4$s\" target=\"_blank\">%3$s" +
                        "</p></a>" +
                        "</body>" +
                        "</html>", game.getAlbum().getName(), gameURL, context.getResources().getString(R.string.share_footer), "http://www.kidsgames.example/");


        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, game.getAlbum().getName());
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(html));
        // Lets the receiving app read the attached stream URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getFileFromBitmap(game.coverImage())));
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent,
                context.getString(R.string.share_game)));
    }

    /**
     * Without connectivity it only shows a toast. If either the link suffix or the description is
     * missing, both are fetched and stored on the game before sharing; if that request fails,
     * nothing is shown at all. With both already cached, it shares immediately.
     */
    public static void showShareDialogWithGame(final Context context, final Game game) {
        if (!ConnectionManager.isConnectedToInternet(context)) {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(game.getHashLinkSuffix()) || TextUtils.isEmpty(game.getFullDescription())) {

            ConnectionManager.requestAlbumDescription(game.metaInfo.storePk, new ConnectionManager.OnDescriptionListener() {
                @Override
                public void descriptionReceived(DescriptionResponse description) {
                    game.setFullDescription(description.getDescription());
                    game.setHashLinkSuffix(description.getHashLinkSuffix());
                    shareIt(context, game);
                }

                @Override
                public void descriptionNotReceived() {
                }
            });

        } else {
            shareIt(context, game);
        }
    }

    /**
     * Subject is check_out_this_game, then " - ", then the album name, and the album id travels
     * under ALBUM_STORE_PK. The link is the games base URL plus the game's hash link suffix.
     */
    private static void shareIt(Context context, Game game) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String albumName = game.getAlbum().getName();
        String albumId = game.metaInfo.albumId;

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.check_out_this_game) + " - " + albumName);
        shareIntent.putExtra(ALBUM_STORE_PK, albumId);

        String baseDomain = "http://www.kidsgames.example/games/";
        final String linkSuffix = game.getHashLinkSuffix();
        final String sharedGameUrl = baseDomain + linkSuffix;
        context.getResources().getString(R.string.share_footer);


        // MessageFormat picks arguments by index: the pattern "\n{1}\n\n{0}" puts the description
        // first and the URL after a blank line, and index 2 is never referenced. For example,
        // description "Match shapes" with suffix "abc" gives a newline, "Match shapes", a blank
        // line, then the base URL followed by "abc". A null description is formatted as the text
        // "null".
        Object[] params = {sharedGameUrl, game.getFullDescription(), "http://www.kidsgames.example/"};

        albumName = albumName.replace("'", "");
        String message = "";
        MessageFormat messageFormat = new MessageFormat("\n{1}\n\n{0}");
        message += messageFormat.format(params);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.share_game));
        context.startActivity(chooserIntent);
    }

    /**
     * Builds a one-line SMS: the check_out_this_game text, " - ", the album name, a space, and the
     * games base URL plus the hash link suffix. A null suffix is appended as "null" by string
     * concatenation.
     */
    private static String getMessageForShareGameBySms(Context context, Game game) {
        String smsMessage = "";

        String albumName = game.getAlbum().getName();


        String baseDomain = "http://www.kidsgames.example/games/";
        final String linkSuffix = game.getHashLinkSuffix();
        final String sharedGameUrl = baseDomain + linkSuffix;

        smsMessage += context.getString(R.string.check_out_this_game) + " - " + albumName;
        smsMessage += " " + sharedGameUrl;

        return smsMessage;
    }

    /**
     * Joins the app share subject and link strings from resources with a newline.
     */
    public static String getMessageForShareAlvoVanBySms(Context context) {
        String smsMessage;
        smsMessage = context.getString(R.string.share_app_subject) + "\n" + context.getString(R.string.share_app_link);

        return smsMessage;
    }

    /**
     * Delegates to the app-share chooser with the given message.
     */
    public static void handleShare(Context context, String msg) {
        showSystemShareDialogForShareAlvoVan(context, msg);
    }


    /**
     * An empty msg falls back to share_app_text; msg must be non-null because equals is called on
     * it. The chooser title joins the Share and brand strings with a space.
     */
    public static void showSystemShareDialogForShareAlvoVan(Context context, String msg) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String gameName = context.getString(R.string.share_app_subject);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, gameName);

        shareIntent.putExtra(Intent.EXTRA_TEXT, msg.equals("") ? context.getString(R.string.share_app_text) : msg);


        Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.Share) +
                " " + context.getString(R.string.alvovan));
        context.startActivity(chooserIntent);

    }

    /**
     * The type is declared as image/jpeg whatever the image's real format, so receivers filter on
     * that type.
     */
    public static void showSystemShareDialogForImageUri(Context context, Uri imageUri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        context.startActivity(Intent.createChooser(share, context.getString(R.string.share_image)));
    }

    /**
     * Opens any URL string in whichever app handles its scheme.
     */
    public static void openExternalUrl(final Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Returns the intent instead of starting it. getPackageInfo throws when the social app's
     * package is not installed; in that case the catch builds an https page intent, and otherwise
     * the intent uses the app's own page scheme.
     */
    public static Intent openAlvoVanFacebookPage(Context context) {
        Intent browserIntent;
        //Checks if FB is even installed.
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0) ;
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/kidsgamespage"));
        } catch (Exception e) {
            browserIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/kidsgamespage"));
        }

        return browserIntent;
    }

    /**
     * The analytics event is sent even when the store could not be opened, because getAlvoVanApp
     * catches its own failures.
     */
    public static void downloadAlvoVan(Activity activity) {
        getAlvoVanApp(activity);
        AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_SA_DOWNLOAD_ALVOVAN_APP);
    }

    /**
     * Starts the contact list screen with the prepared game SMS text under the "smsMessage" extra.
     */
    private static void showSendBySmsComponent(Context context, Game game) {
        Intent intent = new Intent(context, ContactsListActivity.class);
        intent.putExtra("smsMessage", getMessageForShareGameBySms(context, game));
        context.startActivity(intent);
    }
}
