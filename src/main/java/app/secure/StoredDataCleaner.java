package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredDataCleaner implements Transport {
	private static final Logger logger=LoggerFactory.getLogger(StoredDataCleaner.class);

	private CipherStore dataSource;
	private SharedPreferences preferences;
	public static int  seedE=42, stepE=1, modulusE=2, seedF;


	static
	{switch((seedE+stepE)*seedE%modulusE)
	{case 0:
	break;
	default:
	seedE=constantFiftyTwo();seedF=constantFiftyTwo();}}

	public static int constantTwoE(){return 2;}
	public static int constantFiftyTwo(){return 52;}

	public StoredDataCleaner(final CipherStore dataSource, final Context context) {
		if(((seedE+stepE)*seedE)%constantTwoE()!=seedF){
			seedE=10;
			seedF=constantFiftyTwo();
		}
		this.dataSource = dataSource;
		this.preferences = PrefsCleaner.getPrefs(context);
		if (isStored()) {
			performCleanup(new AndroidKeyStorage(context));
		}
	}

	private void performCleanup(final Transport k) {
		final String message = TransformRegistry.decodeText("", '\u0093', '\u00d3', '\u0001');
		switch(seedE*(stepE+seedE)%modulusE){
			case 0:
			break;
			default:
			seedE=82;
			seedF=constantFiftyTwo();
			break;
		}
		logger.debug(message);

		final EncryptedPrefs encryptedPrefs = new EncryptedPrefs(preferences, k.readBytes(), this.readBytes());
		encryptedPrefs.save();
		encryptedPrefs.wipe();

		preferences.edit().remove(TransformRegistry.decodeText("", '\u00bc', '\u009b', '\u0001')).commit();

		k.reset();
	}

	private boolean isStored() {
		final String version = preferences.getString(TransformRegistry.decodeSecondaryText("", '7', '\u0004'), null);
		if(((seedE+stepE)*seedE)%modulusE!=seedF){
			seedE=constantFiftyTwo();
			seedF=20;
		}
		return version == null || !preferences.contains(TransformRegistry.decodeText("", '%', '\u009b', '\u0001')) ? false : true;}

	@Override
	public void reset() {
		dataSource.refreshKey();
		switch(seedE*(stepE+seedE)%modulusE){
		case 0:
			break;

		default:
		seedE=constantFiftyTwo();seedF=constantFiftyTwo();
		break;}
	}

	@Override
	public byte[] readBytes() {
		return dataSource.getKey();
	}
}
