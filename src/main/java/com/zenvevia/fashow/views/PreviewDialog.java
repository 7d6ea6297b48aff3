/*
 * Renders the given text into a byte grid with FontRenderer, transforms each byte, and hands the
 * grid to PreviewLed, which draws it as LED dots. Text, language, font size and ASCII mode are
 * fixed in the constructor, and rendering happens once in onCreate. The back image dismisses the
 * dialog.
 */
package com.zenvevia.fashow.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.protocols.UnitCount;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fontccmodle.natives.FontRenderer;

public class PreviewDialog extends Dialog {
	private PreviewLed previewLed;
	private FontRenderer fontRenderer;
	private Context context;
	private int language, fontsize, asciiType;
	private String text;
	private ImageView tv_back;

	public PreviewDialog(Context context, String text, int language, int size,
			int asciiType) {
		super(context, R.style.Dialog_bocop);
		this.context = context;
		this.text = text;
		this.language = language;
		this.fontsize = size;
		this.asciiType = asciiType;
		fontRenderer = new FontRenderer(context);
	}

	@SuppressLint("NewApi")
	private void displayWords() {
		//アルゴリズムのテキスト
		fontRenderer.setMode(asciiType);
		int width = AppUtils.getDisplayWidth(text, asciiType);
		fontRenderer.configure(fontsize, 0, 0, fontsize, width);

		// The language selects the render type: language2 gives 2, language3 gives 3, and any
		// other value gives 1.
		int textype = 1;
		if (language == UnitCount.language2) {
			textype = 2;
		} else if (language == UnitCount.language3) {
			textype = 3;
		}
		//レンダリングテキスト
		byte[][] mBydisplay = fontRenderer.renderText(text, textype);
		if (mBydisplay != null) {
			for (int r = 0; r < mBydisplay.length; r++) {
				for (int c = 0; c < mBydisplay[r].length; c++) {
					// Each byte goes through AppUtils.reverseBits and is then
					// bitwise-complemented; for example, a reverseBits result of 0x0F is stored as
					// 0xF0.
					mBydisplay[r][c] = (byte) ~(AppUtils
							.reverseBits(mBydisplay[r][c]));
				}
			}
		} else {
			// nothing rendered (an empty text): the preview stays blank
			return;
		}

		// The dot size shrinks as the font grows; for example, density 2 and fontsize 16 give 100
		// / 40 = 2.5 px.
		float spotSize = MainActivity.density * 50
				/ (fontsize * 2.5f);
		// Each outer entry counts as 8 columns, and the width uses PreviewLed's column pitch of
		// 2.5 dot sizes. For example, 4 entries give 32 columns, which at a dot size of 2.5 is 200
		// px.
		float measure = (mBydisplay.length * 8) * spotSize * 2.5f;
		int wordWidth = mBydisplay.length * 8;
		LinearLayout.LayoutParams previewParams = (LinearLayout.LayoutParams) previewLed
				.getLayoutParams();
		previewParams.width = (int) (measure);
		previewLed.setLayoutParams(previewParams);
		// The font size is passed as PreviewLed's row count, so the grid has fontsize rows.
		previewLed.DrawWordModel(mBydisplay, wordWidth, spotSize, fontsize);
	}

	private void initview() {
		previewLed = (PreviewLed) findViewById(R.id.previewLed);
		tv_back = (ImageView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_dialog);
		// previewLed must be looked up before displayWords sizes and fills it.
		initview();
		displayWords();
	}
}
