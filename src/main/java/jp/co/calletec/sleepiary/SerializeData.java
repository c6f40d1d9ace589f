/*
 * Saves and restores a small piece of view state in a private file in this context's storage.
 * SaveData turns a ViewDiarySerializer into JSON with Gson, takes its bytes and writes them as one
 * object through Java serialization. LoadData reads that object back, rebuilds the string and
 * parses it with the same date pattern. Both directions go through getJsonString and
 * getFromJsonString, so the encoding and the date format must stay matched on each side. Failures
 * come back as false or null rather than as exceptions.
 */
package jp.co.calletec.sleepiary;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializeData implements Serializable {
	private static final String TAG = "SerializeData";

	private static final long serialVersionUID = -7484883746730525874L;
	/**
	 * Used only to open the private file, so it must be a live context whenever SaveData or
	 * LoadData runs.
	 */
	private Context context;
	private final String FILE_NAME_VIEW_DIARY_SERIALIZER = "viewDiarySerializer.dat";

	public SerializeData (Context context) {
		this.context = context;
	}

	/**
	 * Data保存
	 */
	public boolean SaveData(ViewDiarySerializer viewDiarySerializer) {
		boolean result = false;
        try(FileOutputStream fos = context.openFileOutput(FILE_NAME_VIEW_DIARY_SERIALIZER, Context.MODE_PRIVATE)){
        	ObjectOutputStream oos = new ObjectOutputStream(fos);
        	// MODE_PRIVATE replaces the whole file on each save. The JSON goes in as one
        	// serialized byte[] object, which LoadData casts back. Any failure is logged and gives
        	// false, and the file is closed on that path too.
        	oos.writeObject(getJsonString(viewDiarySerializer));
        	oos.close();
        	result = true;
        	Log.i(TAG, "SaveData　Success");
        }catch(Exception e){
            Log.e(TAG, "SaveData　Error: " + e.toString());
        }
        return result;
	}

	/**
	 * Data読み込み
	 */
	public ViewDiarySerializer LoadData() {
		ViewDiarySerializer viewDiarySerializer = null;
        try(FileInputStream fis = context.openFileInput(FILE_NAME_VIEW_DIARY_SERIALIZER)){
        	ObjectInputStream ois = new ObjectInputStream(fis);
        	// This cast must match what SaveData writes. A missing file, other stored content or
        	// unparsable JSON all end as null here, with the file closed.
        	viewDiarySerializer = getFromJsonString((byte[])ois.readObject());
        	ois.close();
        	Log.i(TAG, "LoadData　Success");
        }catch(Exception e){
            Log.e(TAG, "LoadData　Error: " + e.getMessage());
        }
        return viewDiarySerializer;
	}

	/**
	 * Json文字列の取得
	 */
	public byte[] getJsonString(ViewDiarySerializer viewDiarySerializer) {

		// The pattern fixes how any Date fields are written. setFromJsonArray builds a Gson with
		// the identical pattern, and the two must agree for dates to parse back.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		String json = gson.toJson(viewDiarySerializer);

		// getBytes here and new String in getFromJsonString both use the platform default charset,
		// so the round trip holds only while that charset is the same on save and load.
		return json.getBytes();
	}

	/**
	 * byte[] → シリアライズデータに変換
	 * @param byteJson
	 */
	public ViewDiarySerializer getFromJsonString(byte[] byteJson) {

		ViewDiarySerializer viewDiarySerializer = null;
		String json = null;
        // A null array gives null straight away, while an empty array becomes an empty string and
        // is passed on.
        if (byteJson != null) {
        	json = new String(byteJson);
        } else {
        	return null;
        }

        viewDiarySerializer = setFromJsonArray(json);

		return viewDiarySerializer;
    }

    public ViewDiarySerializer setFromJsonArray(String json) {

		ViewDiarySerializer viewDiarySerializer = null;
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		try {
			// Parse errors are caught and logged as a warning, leaving null, which LoadData
			// returns as it is.
			viewDiarySerializer = gson.fromJson(json, ViewDiarySerializer.class);
		} catch (Exception e) {
			Log.w(TAG, "fromJson Exception : " + e.getMessage());
		}

		return viewDiarySerializer;
	}
    /**
     * HTML表示のポピュアにシリアライズする関数
     */
    public class ViewDiarySerializer {

    	boolean flagDisplayFromFile;		//true : ファイル入力された読み込みデータを表示する表示
    	String importFileName;				//読み込まれたファイル名
    	DiaryTable popupData;				//ポピュアの入力データ
    	boolean isPopupViewing;				//ポピュアの表示判別

		public boolean isFlagDisplayFromFile() {
			return flagDisplayFromFile;
		}


		public void setFlagDisplayFromFile(boolean flagDisplayFromFile) {
			this.flagDisplayFromFile = flagDisplayFromFile;
		}

		public String getImportFileName() {
			return importFileName;
		}

		public void setImportFileName(String importFileName) {
			this.importFileName = importFileName;
		}

		public DiaryTable getPopupData() {
			return popupData;
		}

		public void setPopupData(DiaryTable popupData) {
			this.popupData = popupData;
		}

		public boolean isPopupViewing() {
			return isPopupViewing;
		}

		public void setPopupViewing(boolean isPopupViewing) {
			this.isPopupViewing = isPopupViewing;
		}
    }
}
