/*
 * Bundles many unrelated callback interfaces into one adapter that stores a delegate object and an
 * integer kind. Each callback casts that delegate to the type it expects and forwards its
 * arguments to a static helper or method on it. Only the callbacks shared by several targets read
 * the kind: listener events, activity results and graph responses. In those, a switch on the kind
 * picks which cast and forward runs. A mismatched kind or delegate type surfaces as a
 * ClassCastException only when the callback runs. One extra method, b, posts a gzip-compressed
 * JSON batch over HTTP and turns the reply into a status, a redirect URL and a delay.
 */
package androidx.core.view.inputmethod;

import android.content.Context;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.RandomTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil;
import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleExtractor;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import transport.SendRequest;
import transport.SendResponse;
import transport.TransportBackend;

import transportmodel.BatchRequest;
import transportmodel.ServerResponse;

import logging.Logging;

import com.applovin.impl.m5;
import com.applovin.impl.sdk.ad.b_2;
import com.applovin.impl.sdk.ad.e;
import com.applovin.impl.sdk.d;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.ContextChooseDialog;
import com.facebook.gamingservices.ContextCreateDialog;
import com.facebook.gamingservices.ContextSwitchDialog;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.login.FBLoginSSOLauncher;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.mediacodec.p_2;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.RequirementsWatcher;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.w_2;
import com.google.firebase.encoders.EncodingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import functions.ResultCallback;

/**
 * One instance serves one role. The caller must pair the delegate with the kind that the invoked
 * callback's switch expects, because nothing checks the pair at construction.
 */
public final class a_2 implements InputConnectionCompat.OnCommitContentListener, ListenerSet.Event,
        ListenerSet.IterationFinishedEvent, DefaultTrackSelector.TrackInfo.Factory,
        TrackSelectionUtil.AdaptiveTrackSelectionFactory, BinarySearchSeeker.SeekTimestampConverter, Consumer,
        SupportSQLiteOpenHelper.Factory, Function, d.b_2, DaemonRequest.Callback, ActivityResultCallback,
        LoginClient.OnCompletedListener, ImageRequest.Callback, com.google.android.exoplayer2.util.ListenerSet.Event,
        com.google.android.exoplayer2.util.ListenerSet.IterationFinishedEvent, p_2, RequirementsWatcher.Listener { // Selects which body runs in the callbacks shared by several targets.
    /**
     * Fixed at construction. Only invoke(Object), onActivityResult and onCompleted(GraphResponse)
     * read it.
     */
    public final int c;
    // The target object the callbacks forward to.
    public final Object d;

    /**
     * Stores both values without checks, so a wrong delegate type is only detected by the cast
     * inside whichever callback runs.
     */
    public a_2(Object delegate, int kind) {
        this.c = kind;
        this.d = delegate;
    }

    /**
     * The delegate must be a Context. A new configuration is built from it and handed to the
     * framework factory, which creates the helper.
     */
    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration query) {
        Context context = (Context) this.d;
        // Only b and c carry over from the incoming configuration; any other settings it holds are
        // not copied into this builder.
        SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(context);
        builder.b = query.b;
        builder.c = query.c;
        // Both flags are set to true unconditionally, whatever the caller passed in.
        builder.d = true;
        builder.e = true;
        return new FrameworkSQLiteOpenHelperFactory().create(builder.a());
    }

    /**
     * Forwards each value, cast to CuesWithTiming, to a static SubtitleExtractor helper together
     * with the delegate extractor.
     */
    @Override
    public void accept(Object value) {
        SubtitleExtractor.a((SubtitleExtractor) this.d, (CuesWithTiming) value);
    }

    /**
     * Casts the delegate to e and the argument to m5, and returns whatever b_2.A yields without
     * further conversion.
     */
    @Override
    public Object apply(Object result) {
        return b_2.A((e) this.d, (m5) result);
    }

    /**
     * The delegate holds the selector parameters. They are passed with the group index, track
     * group and int array to a static DefaultTrackSelector helper, which builds the returned list.
     */
    @Override
    public List create(int group, TrackGroup track, int[] format) {
        return DefaultTrackSelector.a((DefaultTrackSelector.Parameters) this.d, group, track, format);
    }

    /**
     * Adaptive selection factory backed by a RandomTrackSelection.Factory delegate; the definition
     * goes to that factory's static helper.
     */
    @Override
    public ExoTrackSelection createAdaptiveTrackSelection(ExoTrackSelection.Definition definition) {
        return RandomTrackSelection.Factory.a((RandomTrackSelection.Factory) this.d, definition);
    }

    /**
     * The delegate is the Format being matched, and MediaCodecUtil.d produces the integer score
     * for the given codec info.
     */
    @Override
    public int getScore(Object codecInfo) {
        return MediaCodecUtil.d((Format) this.d, (MediaCodecInfo) codecInfo);
    }

    /**
     * Dispatches one listener event by kind. Kinds 19 to 25 call the matching exoplayer2
     * Player.Listener method with the delegate as argument. Kinds 1 and 2 forward to
     * SimpleBasePlayer helpers, and any other kind treats the delegate as exoplayer2 Tracks.
     * Example: kind 25 with a VideoSize delegate calls onVideoSizeChanged on the listener it is
     * invoked with.
     */
    @Override
    public void invoke(Object listenerObject) {
        switch(this.c) {
            case 19: {
                AudioAttributes audioAttributes = (AudioAttributes) this.d;
                com.google.android.exoplayer2.Player.Listener listener = (com.google.android.exoplayer2.Player.Listener) listenerObject;
                listener.onAudioAttributesChanged(audioAttributes);
                return;
            }
            case 20: {
                TrackSelectionParameters parameters = (TrackSelectionParameters) this.d;
                com.google.android.exoplayer2.Player.Listener listener = (com.google.android.exoplayer2.Player.Listener) listenerObject;
                listener.onTrackSelectionParametersChanged(parameters);
                return;
            }
            case 21: {
                CueGroup cueGroup = (CueGroup) this.d;
                com.google.android.exoplayer2.Player.Listener listener = (com.google.android.exoplayer2.Player.Listener) listenerObject;
                listener.onCues(cueGroup);
                return;
            }
            case 22: {
                w_2 state = (w_2) this.d;
                com.google.android.exoplayer2.Player.Listener listener = (com.google.android.exoplayer2.Player.Listener) listenerObject;
                // Here the delegate is a state object, and the value sent is read from its c.P
                // field rather than being the delegate itself.
                listener.onMediaMetadataChanged(state.c.P);
                return;
            }
            case 23: {
                Metadata metadata = (Metadata) this.d;
                com.google.android.exoplayer2.Player.Listener listener = (com.google.android.exoplayer2.Player.Listener) listenerObject;
                listener.onMetadata(metadata);
                return;
            }
            case 24: {
                DeviceInfo deviceInfo = (DeviceInfo) this.d;
                com.google.android.exoplayer2.Player.Listener listener = (com.google.android.exoplayer2.Player.Listener) listenerObject;
                listener.onDeviceInfoChanged(deviceInfo);
                return;
            }
            case 25: {
                VideoSize videoSize = (VideoSize) this.d;
                com.google.android.exoplayer2.Player.Listener listener = (com.google.android.exoplayer2.Player.Listener) listenerObject;
                listener.onVideoSizeChanged(videoSize);
                return;
            }
            // Kinds 1 and 2 target the media3 Player.Listener, unlike the exoplayer2 listener used
            // by the other cases.
            case 1: {
                SimpleBasePlayer.d((Tracks) this.d, (Player.Listener) listenerObject);
                return;
            }
            case 2: {
                SimpleBasePlayer.F((MediaMetadata) this.d, (Player.Listener) listenerObject);
                return;
            }
            // Any kind not listed above falls here, including kinds meant for other callbacks, so
            // the delegate must be exoplayer2 Tracks or the cast fails.
            default: {
                com.google.android.exoplayer2.SimpleBasePlayer.i((com.google.android.exoplayer2.Tracks) this.d,
                        (com.google.android.exoplayer2.Player.Listener) listenerObject);
            }
        }
    }

    @Override
    public void onActivityResult(Object result) {
        // Kind 15 routes to FBLoginSSOLauncher. Every other kind assumes a ResultCallback delegate
        // for LoginFragment.a.
        switch (this.c) {
            case 15:
                FBLoginSSOLauncher.a((FBLoginSSOLauncher) this.d, (ActivityResult) result);
                return;
            default:
                LoginFragment.a((ResultCallback) this.d, (ActivityResult) result);
        }
    }

    @Override
    public void onCompleted(GraphResponse response) {
        // Kind 12 goes to the choose dialog and 13 to the create dialog. Any other kind reaches
        // the switch dialog handler, so a wrong kind paired with a choose or create delegate
        // throws on the cast.
        switch (this.c) {
            case 12:
                ContextChooseDialog.a((ContextChooseDialog) this.d, response);
                return;
            case 13:
                ContextCreateDialog.a((ContextCreateDialog) this.d, response);
                return;
            default:
                ContextSwitchDialog.a((ContextSwitchDialog) this.d, response);
        }
    }

    @Override
    public void onRequirementsStateChanged(RequirementsWatcher watcher, int notMetRequirements) {
        // Forwards the watcher and the not-met requirements value unchanged, with the delegate
        // manager, to DownloadManager.b.
        DownloadManager.b((DownloadManager) this.d, watcher, notMetRequirements);
    }

    @Override
    public long timeUsToTargetTime(long timeUs) {
        // For a FLAC stream, the seek target for a microsecond time is the sample number computed
        // by the delegate's stream metadata.
        FlacStreamMetadata metadata = (FlacStreamMetadata) this.d;
        return metadata.getSampleNumber(timeUs);
    }

    // Posts the gzip-compressed request; redirects return the Location URL, 200 returns the parsed server value.
    public SendResponse b(SendRequest request) throws IOException {
        // The delegate must be the transport backend; its read timeout and encoder are used below.
        TransportBackend transportBackend = (TransportBackend) this.d;
        URL url = (URL) request.url;
        String tag = "TRuntime.CctTransportBackend";
        // The format call runs only when INFO is enabled for the tag.
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the backend.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(transportBackend.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed automatically, so 301, 302 and 307 reach the caller together
        // with their Location URL.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.3.0"));
        // These headers declare a gzip-compressed JSON body and accept a gzip reply, matching the
        // GZIP streams used below.
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.apiKey;
        // The API key header is added only when the request carries a key; a null key sends no
        // header.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        try {
            // Obtaining the output stream connects implicitly, so connection failures surface here
            // and are caught below.
            OutputStream output = connection.getOutputStream();
            try {
                // The nested try blocks close the gzip stream and then the raw stream on failure.
                // Any close error is attached to the original exception as suppressed.
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(output);
                try {
                    BatchRequest body = (BatchRequest) request.body;
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
                    transportBackend.encoder.encode(body, writer);
                } catch (Throwable encodeFailure) {
                    try {
                        gzipOutputStream.close();
                    } catch (Throwable closeFailure) {
                        encodeFailure.addSuppressed(closeFailure);
                    }
                    throw encodeFailure;
                }
                // Closing the gzip stream writes the remaining compressed data and also closes the
                // underlying output.
                gzipOutputStream.close();
            } catch (Throwable writeFailure) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable closeFailure) {
                        writeFailure.addSuppressed(closeFailure);
                    }
                }
                throw writeFailure;
            }
            if (output != null) {
                output.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            // Unreachable or unknown hosts are reported as status 500 with no redirect and a zero
            // delay, instead of throwing.
            Logging.logFailure("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new SendResponse(500, null, 0L);
        } catch (EncodingException | IOException e) {
            // Other encoding or IO failures while writing become status 400. ConnectException and
            // UnknownHostException are IOExceptions, so the earlier catch must come first to keep
            // them at 500.
            Logging.logFailure("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new SendResponse(400, null, 0L);
        }
        // Reading the status code waits for the reply. IOExceptions from here on are not caught
        // and propagate to the caller.
        int responseCode = connection.getResponseCode();
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Status Code: %d", responseCode));
        }
        // The response Content-Type and Content-Encoding headers are logged through the project
        // logger, which takes the header value first.
        Logging.logFormatted(connection.getHeaderField("Content-Type"), "CctTransportBackend", "Content-Type: %s");
        Logging.logFormatted(connection.getHeaderField("Content-Encoding"), "CctTransportBackend", "Content-Encoding: %s");
        // Status 301, 302 and 307 skip to the redirect branch at the end; any other non-200 code
        // is returned as is.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                // Example: a 503 reply returns SendResponse(503, null, 0) without reading any
                // body.
                return new SendResponse(responseCode, null, 0L);
            }
            SendResponse response;
            try (InputStream input = connection.getInputStream()) {
                // The body is decompressed only when the server declares gzip; otherwise the raw
                // stream is parsed.
                InputStream inputStream = "gzip".equals(connection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(input) : input;
                long value;
                try {
                    // Only the nextRequestMillis value of the parsed response is kept, and it
                    // becomes the third field of the result.
                    value = ServerResponse.parse(new BufferedReader(new InputStreamReader(inputStream))).nextRequestMillis;
                    response = new SendResponse(responseCode, null, value);
                } catch (Throwable encodingException) {
                    try {
                        inputStream.close();
                    }  catch (Throwable t) {
                        encodingException.addSuppressed(t);
                    }
                    throw encodingException;
                }
                inputStream.close();
            }
            return response;
        }
        // For 301, 302 and 307 the Location header becomes the returned URL, and the delay is
        // zero.
        String headerField = connection.getHeaderField("Location");
        return new SendResponse(responseCode, new URL(headerField), 0L);
    }

    @Override
    public void onCompleted(ImageResponse response) {
        // Forwards the image response, with the delegate view, to ProfilePictureView.a.
        ProfilePictureView.a((ProfilePictureView) this.d, response);
    }

    @Override
    public void onCompleted(LoginClient.Result result) {
        // Passes the login result, with the delegate fragment, to LoginFragment.b.
        LoginFragment.b((LoginFragment) this.d, result);
    }

    @Override
    public void a(d.a_2 event) {
        // Forwards the event to the static d helper, with the delegate cast to
        // com.applovin.impl.sdk.e.
        com.applovin.impl.sdk.e.d((com.applovin.impl.sdk.e) this.d, event);
    }

    @Override
    public void invoke(Object listenerObject, FlagSet flags) {
        // Iteration-finished hook for the exoplayer2 listener set. It passes the listener and the
        // flags gathered for it to SimpleBasePlayer.d0, together with the delegate player.
        com.google.android.exoplayer2.SimpleBasePlayer.d0((com.google.android.exoplayer2.SimpleBasePlayer) this.d, (com.google.android.exoplayer2.Player.Listener) listenerObject, flags);
    }

    @Override
    public void invoke(Object listenerObject, androidx.media3.common.FlagSet flags) {
        // The same hook for the media3 listener set, forwarding to SimpleBasePlayer.s.
        SimpleBasePlayer.s((SimpleBasePlayer) this.d, (Player.Listener) listenerObject, flags);
    }
}
