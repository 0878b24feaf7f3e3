/*
 * Parcelable value for one noise. It is built from a shop tone, passed between screens in a
 * parcel, and turned into a ResourceEffect on demand. getAudioUrl resolves the audio location, and
 * toFilter uses it. The parcel order is id, name, imageTemplate, audioPath, and the parcel
 * constructor and writeToParcel must keep it the same.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;

/**
 * One background noise of the noise shop (a tone of the shop named by
 * {@code backgroundNoise.shopId}): its name, picture and audio. The chosen noise goes back to the
 * create screen as the "backgroundNoise" extra, and {@link #toFilter()} turns it into the filter
 * that mixes the noise, repeated as needed, under the recorded voice.
 */
public class BackgroundNoise implements Parcelable {
    /** Level of the noise under the voice. */
    public static final double NOISE_GAIN = 0.35;

    public final String id;
    public final String name;
    public final String imageTemplate;
    /** Path or URL of the noise audio; a path is relative to the backend base URL. */
    public final String audioPath;

    public BackgroundNoise(String id, String name, String imageTemplate, String audioPath) {
        this.id = id;
        this.name = name;
        this.imageTemplate = imageTemplate;
        this.audioPath = audioPath;
    }

    /**
     * The noise a tone of the noise shop stands for: its title as name, its image path as picture
     * template and its audio path.
     */
    public static BackgroundNoise fromTone(Models.Tone tone) {
        // An empty image path falls back to the tone's imageUrl. getImagePath must not return null
        // here, because isEmpty is called on it.
        final String image = !tone.getImagePath().isEmpty() ? tone.getImagePath() : tone.imageUrl;
        return new BackgroundNoise(tone.getId(), tone.getTitle(), image, tone.getPath());
    }

    /**
     * Full URL of the noise audio.
     */
    public String getAudioUrl() {
        if (audioPath == null || audioPath.isEmpty()) {
            return null;
        }
        // Absolute http or https paths are used as they are.
        if (audioPath.startsWith("http://") || audioPath.startsWith("https://")) {
            return audioPath;
        }
        // Puts exactly one slash between the base URL and the path. "noise/a.mp3" and
        // "/noise/a.mp3" both give baseUrl + "/noise/a.mp3".
        return ApiUrls.baseUrl + (audioPath.startsWith("/") ? "" : "/") + audioPath;
    }

    /**
     * The filter that mixes this noise under the voice; its name is the noise id and its title
     * the noise name.
     */
    public AudioFilter toFilter() {
        final String url = getAudioUrl();
        // Without an audio URL the filter is still built, around an empty Uri. The noise id and
        // name become the filter's name and title.
        return new ResourceEffect(RbtPlusApplication.instance, Uri.parse(url != null ? url : ""), 0,
                1.0, NOISE_GAIN, 0, true, id, name);
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, so the two must change
     * together.
     */
    protected BackgroundNoise(Parcel in) {
        id = in.readString();
        name = in.readString();
        imageTemplate = in.readString();
        audioPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(imageTemplate);
        dest.writeString(audioPath);
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<BackgroundNoise> CREATOR = new Creator<BackgroundNoise>() {
        @Override
        public BackgroundNoise createFromParcel(Parcel in) {
            return new BackgroundNoise(in);
        }

        @Override
        public BackgroundNoise[] newArray(int size) {
            return new BackgroundNoise[size];
        }
    };
}
