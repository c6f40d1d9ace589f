package jp.co.calletec.sleepiary.advance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.calletec.sleepiary.R;

/**
 * カスタムアダプタ
 *
 */
public class ExportAdapter extends ArrayAdapter<ExportDataStructure>
{
	/** インフレータ */
	private LayoutInflater layoutInflater_;

	/**
	 * コンストラクタ<br>
	 * @param context コンテキスト
	 * @param textViewResourceId リソースID
	 * @param objects オブジェクト
	 */
	public ExportAdapter(Context context
			           , int textViewResourceId
			           , List<ExportDataStructure> objects)
	{
		super(context
			, textViewResourceId
			, objects);

		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * ビュークリエイト<br>
	 * @param position 位置
	 * @param convertView コンバートビュー
	 * @param parent 親
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// 参照 position の Item データ取得
		ExportDataStructure item = getItem(position);

		if(convertView == null)
		{
			// ビュー更新
			convertView = layoutInflater_.inflate(R.xml.export_row, null);
		}

		// イメージアイコン
		ImageView	imageView;
		imageView = (ImageView)convertView.findViewById(R.id.imgExportRow);
		imageView.setImageBitmap(item.getImg());

		// タイトル
		TextView	textView;
		textView = (TextView)convertView.findViewById(R.id.txtExportRow);
		textView.setText(item.getTitle());

		return convertView;
	}

}
