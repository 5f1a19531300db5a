/*
 * Tests the player's community buttons against the server. get reads the server's JSON directly,
 * so like and follower counts are checked on the server, read before and after each action. One
 * test publishes a freshly created game under store pk 101 and plays it while logged in. Others
 * download that game logged out, open it from the main screen, and log in when the like or follow
 * button asks. The last test sends the game's store link by SMS from the share dialog. close logs
 * out and shuts the app after each test.
 */
package com.alvovan.lib.activities;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.dialogs.ShareGameDialog;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlayGameActivityCommunityTest {

    /**
     * Returns the response's "data" object.
     */
    private static JSONObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }

    private static PlayActivity play(Game game) {
        // Builds PlayActivity directly from the game's path rather than through the main screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra(PlayGameActivity.GAME_PATH, game.getPath());
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // The author's name appearing shows that the game's community info has loaded.
        until(() -> "Anna Maker".equals(((TextView) player.findViewById(R.id.created_by)).getText().toString()));
        return player;
    }

    private static Game publishedGame() throws Exception {
        ServerJobs.freshStart();
        Game game = ServerJobs.createGame("My zoo");
        // The created game now has store pk 101, so the counts read by that id belong to it.
        Repository.getInstance().gameIsUploaded(game, "101"); // as the upload ends: the game has its store pk
        return game;
    }

    @Test
    public void theDrawerLikesTheGameFollowsItsAuthorAndShowsThem() throws Exception {
        Game game = publishedGame();
        ServerJobs.logIn("kid", "secret");
        // Read before any click, so a rise of exactly one proves a single like or follow.
        long likes = get("https://www.kidsplay.example/community/api/album/?album_store_id=101").getLong("likes_count");
        int followers = get("https://www.kidsplay.example/community/api/profile/8/").getInt("followers_count");

        PlayActivity player = play(game);
        // The Follow label shows the follow state has loaded before the button is clicked.
        until(() -> player.getString(R.string.Follow).equals(((Button) player.findViewById(R.id.followBtn)).getText().toString()));

        player.findViewById(R.id.likeBtn).performClick();
        // The like button switching to the marked heart drawable signals that the like went
        // through.
        until(() -> R.drawable.bg_btn_heart_marked == shadowOf(((ImageButton) player.findViewById(R.id.likeBtn)).getDrawable()).getCreatedFromResId());
        assertEquals(likes + 1, get("https://www.kidsplay.example/community/api/album/?album_store_id=101").getLong("likes_count"));

        player.findViewById(R.id.followBtn).performClick();
        until(() -> player.getString(R.string.Unfollow).equals(((Button) player.findViewById(R.id.followBtn)).getText().toString()));
        assertEquals(followers + 1, get("https://www.kidsplay.example/community/api/profile/8/").getInt("followers_count"));

        // A bare ACTION_DOWN opens the author's profile in a webviewDialog at the tokenized
        // profile URL.
        player.findViewById(R.id.authorPhoto).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment profile = (DialogFragment) player.getFragmentManager().findFragmentByTag("webviewDialog");
        assertEquals(ConnectionManager.tokenizeURL("http://www.app.example/games/profile/8"), profile.getArguments().getString("urlAddress"));
    }

    /** From the start, logged out: Zoo downloaded and opened in the player from the main screen. */
    private static PlayActivity playZooLoggedOut() throws Exception {
        MainActivity main = AppStart.launch();
        Game zoo = ServerJobs.download("101");
        main.goPlay(zoo.getPath());
        PlayActivity player = AppStart.openOver(main, PlayActivity.class);
        until(() -> "Anna Maker".equals(((TextView) player.findViewById(R.id.created_by)).getText().toString()));
        return player;
    }

    private static void logInFromTheDialog(PlayActivity player) {
        until(() -> player.getSupportFragmentManager().findFragmentByTag("LoginManager") instanceof LoginDialog);
        // Waiting for the dialog first proves the click asked for a login.
        ServerJobs.logIn("kid", "secret"); // as the dialog's login does
    }

    @After
    public void close() {
        LoginManager.getInstance().setCurrentAccount(null);
        // Shuts the app down so the next test starts from a fresh launch.
        AppStart.close();
    }

    @Test
    public void theLikeButtonAsksALoggedOutUserToLogInThenLikesTheGame() throws Exception {
        PlayActivity player = playZooLoggedOut();
        long likes = get("https://www.kidsplay.example/community/api/album/?album_store_id=101").getLong("likes_count");
        // A single click: after login the like must go through with no second click.
        player.findViewById(R.id.likeBtn).performClick();
        logInFromTheDialog(player);
        until(() -> R.drawable.bg_btn_heart_marked == shadowOf(((ImageButton) player.findViewById(R.id.likeBtn)).getDrawable()).getCreatedFromResId());
        assertEquals(likes + 1, get("https://www.kidsplay.example/community/api/album/?album_store_id=101").getLong("likes_count"));
    }

    @Test
    public void theFollowButtonAsksALoggedOutUserToLogInThenFollowsTheAuthor() throws Exception {
        PlayActivity player = playZooLoggedOut();
        int followers = get("https://www.kidsplay.example/community/api/profile/8/").getInt("followers_count");
        player.findViewById(R.id.followBtn).performClick();
        logInFromTheDialog(player);
        // Unlike the like test, follow is clicked again after login, so the first click only has
        // to ask for it.
        player.findViewById(R.id.followBtn).performClick();
        until(() -> player.getString(R.string.Unfollow).equals(((Button) player.findViewById(R.id.followBtn)).getText().toString()));
        assertEquals(followers + 1, get("https://www.kidsplay.example/community/api/profile/8/").getInt("followers_count"));
    }

    @Test
    public void aLoggedOutUserSendsAStoreGamesLinkBySms() throws Exception {
        // Set before the player opens, so the invite can be sent.
        ServerJobs.aPhoneThatSendsSms();
        PlayActivity player = playZooLoggedOut();

        player.findViewById(R.id.shareBtn).performClick();
        // The dialog fragment exists before its Dialog does, so both are waited for.
        until(() -> player.getFragmentManager().findFragmentByTag("Share") instanceof ShareGameDialog
                && ((ShareGameDialog) player.getFragmentManager().findFragmentByTag("Share")).getDialog() != null);
        ((ShareGameDialog) player.getFragmentManager().findFragmentByTag("Share")).getDialog().findViewById(R.id.inviteBySmsBtn).performClick();
        Intent invite = shadowOf(player).getNextStartedActivity();
        // The message is used as the assertion text and must end with the game's store link.
        assertTrue(invite.getStringExtra("smsMessage"), invite.getStringExtra("smsMessage").endsWith(" http://www.kidsgames.example/games/zoo7a1"));
    }
}
