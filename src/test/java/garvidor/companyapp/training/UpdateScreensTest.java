/*
 * Robolectric tests that start Act_Main with update extras, follow the update screen it launches
 * and check that screen's behaviour. They cover the permission request, the rendered notes, the
 * picture and video viewers, APK download and install, the browser link and closing. A local
 * HttpServer on a system-chosen port serves a fixed APK byte array and two small PNGs, so
 * downloads go over real sockets. settle waits for background work by polling while idling the
 * main looper. Started activities are read one at a time from the shadow application's queue.
 */
package garvidor.companyapp.training;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import garvidor.companyapp.training.Base_Partion.Act_ShowPic_adpter;
import garvidor.companyapp.training.Base_Partion.Act_VideoPlayer;
import garvidor.companyapp.training.Base_Partion.Main.Activity.Act_Main;
import garvidor.companyapp.training.Base_Partion.Main.Dialog.Dialog_NewVersion;
import garvidor.companyapp.training.Base_Partion.Main.Dialog.Dialog_UpdateApp;
import garvidor.companyapp.training.Component.Global;

/* Each update screen runs from the app's start, Act_Main opened with an update, against files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {

    /**
     * Payload served for the APK path; the download test compares the saved file to it byte for
     * byte.
     */
    private static final byte[] APK = "the update apk".getBytes();
    /**
     * Permissions the update screens are expected to request, in this order, when none are
     * granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.REQUEST_INSTALL_PACKAGES};
    private HttpServer server;
    private String apk, notes;
    private Act_Main main;
    /**
     * The permission-request Intent that start captured for the latest update screen.
     */
    private Intent permissionRequest;

    @Before
    public void serve() throws Exception {
        // Paths not in this map, such as /clip.mp4ThisIsVideo or /missing.apk, get a 404 with no
        // body.
        Map<String, byte[]> files = Map.of("/akhavan.apk", APK, "/a.png", png(4), "/b.png", png(6));
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        apk = url("/akhavan.apk");
        // The notes hold one bold run and three images. The third src is the video URL followed by
        // the ThisIsVideo mark, and the tests expect a tap on it to open the video player.
        notes = "<p><b>نسخه ۲</b> آماده است</p><img src=\"" + url("/a.png") + "\"><img src=\"" + url("/b.png")
                + "\"><img src=\"" + url("/clip.mp4") + "ThisIsVideo\">";
    }

    @After
    public void stop() {
        // Runs pending main-thread work before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes a black PNG of the given width and height 3, so the decoded width tells the files
        // apart: 4 for a.png, 6 for b.png.
        ImageIO.write(new BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static Intent nextStarted() {
        // Returns the oldest started-activity Intent not yet read, or null when none remains.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /* lets the background work end and the main looper run what it hands back */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart (about 5 seconds), idling the main looper each round
        // so onPostExecute callbacks run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    /* opens Act_Main with an update, as the app is started, and then the update screen it asks for */
    private <T extends Activity> T start(Class<T> screen, String link, String versionText, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Act_Main.class)
                .putExtra("link_app", link).putExtra("version_app", "2").putExtra("version_text", versionText);
        if (type != null)
            intent.putExtra("type", type);
        // setup() runs create, start and resume, and Act_Main's onCreate queues the update
        // screen's Intent.
        main = Robolectric.buildActivity(Act_Main.class, intent).setup().get();
        Intent update = nextStarted();
        assertEquals(screen.getName(), update.getComponent().getClassName());
        // The update screen is built from the exact Intent Act_Main sent. Because no permission
        // has been granted yet, its permission request must be the next started activity.
        T activity = Robolectric.buildActivity(screen, update).setup().get();
        permissionRequest = nextStarted();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", permissionRequest.getAction());
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* the width of a loaded picture, 0 for none */
    private static int width(Drawable picture) {
        // The grey placeholder is a ColorDrawable and an empty ImageView has no drawable; both
        // give 0.
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap().getWidth() : 0;
    }

    private static void tapImage(Dialog_UpdateApp update, int i) {
        Spanned text = (Spanned) update.tvUpdate.getText();
        // Calls the i-th ClickableSpan directly, as a tap on that picture would.
        text.getSpans(0, text.length(), ClickableSpan.class)[i].onClick(update.tvUpdate);
    }

    @Test
    public void startOpensTheUpdateScreenWithTheNotes() {
        Dialog_UpdateApp update = start(Dialog_UpdateApp.class, apk, "نسخه ۲", null);
        assertEquals("نسخه ۲", update.tvUpdate.getText().toString());
        // Checks that any type value, here force, picks Dialog_NewVersion.
        start(Dialog_NewVersion.class, apk, "نسخه ۲", "force");

        // A start without extras opens nothing.
        Robolectric.buildActivity(Act_Main.class).setup();
        assertNull(nextStarted());
    }

    @Test
    public void screensAskForThePermissionsNotGranted() {
        start(Dialog_UpdateApp.class, apk, "", null);
        assertArrayEquals(PERMISSIONS, permissionRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));

        // Once all four permissions are granted, a new screen starts nothing, so it makes no
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(Dialog_NewVersion.class, new Intent().putExtra("link_app", apk)).setup();
        assertNull(nextStarted());
    }

    @Test
    public void notesShowAsRichTextWithTheirPictures() throws Exception {
        Dialog_UpdateApp update = start(Dialog_UpdateApp.class, apk, notes, null);
        Spanned text = (Spanned) update.tvUpdate.getText();
        assertTrue(text.toString().startsWith("نسخه ۲ آماده است"));
        // The b tag gives the one StyleSpan.
        assertEquals(1, text.getSpans(0, text.length(), StyleSpan.class).length);
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(3, images.length);
        settle(() -> width(images[0].getDrawable().getCurrent()) == 4 && width(images[1].getDrawable().getCurrent()) == 6);
        // The video src gets a 404, so its image keeps the grey placeholder.
        assertEquals(0, width(images[2].getDrawable().getCurrent()));

        // Null notes render as empty text.
        update = start(Dialog_UpdateApp.class, apk, null, null);
        assertEquals("", update.tvUpdate.getText().toString());
    }

    @Test
    public void tappedPictureOpensThePicturesAtIt() throws Exception {
        // Tapping picture 1 (b.png) should start the picture viewer with all three srcs, the
        // video's included.
        tapImage(start(Dialog_UpdateApp.class, apk, notes, null), 1);
        Intent intent = nextStarted();
        assertEquals(Arrays.asList(url("/a.png"), url("/b.png"), url("/clip.mp4ThisIsVideo")), intent.getStringArrayListExtra("img_url"));

        Act_ShowPic_adpter pictures = Robolectric.buildActivity(Act_ShowPic_adpter.class, intent).setup().get();
        // The viewer opens at the tapped index.
        assertEquals(1, pictures.vpShowPic.getCurrentItem());
        assertEquals(3, pictures.vpShowPic.getAdapter().getCount());
        Set<Integer> shown = new HashSet<>();
        // The pager builds the current page and its neighbours, so both PNGs load and show, while
        // the video page stays empty.
        settle(() -> {
            for (int i = 0; i < pictures.vpShowPic.getChildCount(); i++)
                shown.add(width(((ImageView) pictures.vpShowPic.getChildAt(i)).getDrawable()));
            return shown.containsAll(List.of(4, 6));
        });
        pictures.vpShowPic.setCurrentItem(0);
        assertEquals(0, pictures.vpShowPic.getCurrentItem());
    }

    @Test
    public void tappedVideoPlaysFromItsUrl() {
        tapImage(start(Dialog_UpdateApp.class, apk, notes, null), 2);
        Intent intent = nextStarted();
        // A streamed video is expected to come with the type extra online.
        assertEquals("online", intent.getStringExtra("type"));

        Act_VideoPlayer player = Robolectric.buildActivity(Act_VideoPlayer.class, intent).setup().get();
        ShadowVideoView video = shadowOf(player.vvVideo);
        // The ThisIsVideo mark is gone from the played URI.
        assertEquals(url("/clip.mp4"), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void downloadSavesAndInstallsTheApk() throws Exception {
        // The same download flow runs on both screens; Dialog_NewVersion gets an empty type.
        for (Class<? extends Activity> screen : List.of(Dialog_UpdateApp.class, Dialog_NewVersion.class)) {
            Activity activity = start(screen, apk, "", screen == Dialog_NewVersion.class ? "" : null);
            activity.findViewById(R.id.tvGetApp).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The download shows a ProgressDialog, which hides when it ends.
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            settle(() -> !progress.isShowing());

            // The APK is saved under the external Downloads folder that ProviderFindFile gives.
            File apk = new File(Global.getProviderFindFile().getPathEnviroment(), "akhavan.apk");
            assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
            Intent install = nextStarted();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install Intent points at a content URI from the FileProvider rather than at a
            // file path.
            assertEquals("content", install.getData().getScheme());
            assertEquals("garvidor.companyapp.akhavan.provider", install.getData().getAuthority());
            // Exactly one activity, the installer, starts for each download.
            assertNull(nextStarted());
            // Only Dialog_UpdateApp finishes itself and Act_Main after handing off the install;
            // Dialog_NewVersion stays open.
            assertEquals(screen == Dialog_UpdateApp.class, activity.isFinishing() && main.isFinishing());

            // With a 404 link the progress dialog closes, nothing starts, a toast reports the
            // failure and the screen stays open.
            activity = start(screen, url("/missing.apk"), "", screen == Dialog_NewVersion.class ? "" : null);
            activity.findViewById(R.id.tvGetApp).performClick();
            Dialog failing = ShadowDialog.getLatestDialog();
            settle(() -> !failing.isShowing());
            assertNull(nextStarted());
            assertEquals("دانلود انجام نشد", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void browserOpensTheLinkWithAScheme() {
        // A link with a scheme is opened as given, and Dialog_UpdateApp finishes.
        Activity update = start(Dialog_UpdateApp.class, "https://127.0.0.1/akhavan.apk", "", null);
        click(update, R.id.tvGetApp_explorer);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://127.0.0.1/akhavan.apk"), browser.getData());
        assertTrue(update.isFinishing());

        click(start(Dialog_NewVersion.class, "127.0.0.1/akhavan.apk", "", ""), R.id.tvGetApp_explorer);
        assertEquals(Uri.parse("http://127.0.0.1/akhavan.apk"), nextStarted().getData());
    }

    @Test
    public void notNowAndBackCloseTheScreens() {
        Activity update = start(Dialog_UpdateApp.class, apk, "", null);
        click(update, R.id.tvNotdl);
        assertTrue(update.isFinishing() && main.isFinishing());

        update = start(Dialog_UpdateApp.class, apk, "", null);
        update.onBackPressed();
        assertTrue(update.isFinishing() && main.isFinishing());
        // Back also queues anim_scale_in as the enter animation.
        assertEquals(R.anim.anim_scale_in, shadowOf(update).getPendingTransitionEnterAnimationResourceId());

        // Not now on Dialog_NewVersion closes only that screen and leaves Act_Main running.
        Activity newVersion = start(Dialog_NewVersion.class, apk, "", "");
        click(newVersion, R.id.tvNotdl);
        assertTrue(newVersion.isFinishing());
        assertFalse(main.isFinishing());
    }
}
