/*
 * Rebuilds a Credential from a SafeParcel-encoded parcel. It reads tagged fields up to the
 * object's end position and hands the results to the Credential constructor.
 */
package unnamed;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.IdToken;

import java.util.ArrayList;

public final class CredentialCreator implements android.os.Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		String id = null;
		String name = null;
		Uri profilePictureUri = null;
		ArrayList idTokens = null;
		String password = null;
		String accountType = null;
		String givenName = null;
		String familyName = null;
		// Reads the object header and returns the position where this object's data ends.
		int parcelEnd = SafeParcelReader.readObjectEnd(parcel);

		while (parcel.dataPosition() < parcelEnd) {
			int header = parcel.readInt();
			// The low 16 bits of each header hold the field id. Ids 7, 8 and any unknown id go to
			// default and are skipped by their encoded length. Fields that never appear stay null.
			switch (65535 & header) {
				case 1:
					id = SafeParcelReader.readString(parcel, header);
					break;
				case 2:
					name = SafeParcelReader.readString(parcel, header);
					break;
				case 3:
					profilePictureUri = SafeParcelReader.readParcelable(parcel, header, Uri.CREATOR);
					break;
				case 4:
					idTokens = SafeParcelReader.readTypedList(parcel, header, IdToken.CREATOR);
					break;
				case 5:
					password = SafeParcelReader.readString(parcel, header);
					break;
				case 6:
					accountType = SafeParcelReader.readString(parcel, header);
					break;
				case 9:
					givenName = SafeParcelReader.readString(parcel, header);
					break;
				case 10:
					familyName = SafeParcelReader.readString(parcel, header);
					break;
				default:
					SafeParcelReader.skipUnknownField(parcel, header);
					break;
			}
		}

		// Ensures that reading stopped exactly at the recorded end position.
		SafeParcelReader.finishObject(parcel, parcelEnd);
		return new Credential(id, name, profilePictureUri, idTokens, password, accountType, givenName, familyName);
	}

	@Override
	public final Object[] newArray(int size) {
		return new Credential[size];
	}
}
