/*
 * Settings screen with four on/off toggles: auto-save, right-hand mode, high resolution and thumb.
 * It loads them from SettingPrefs, flips them in memory on click, and writes them back in onStop.
 * The on and off images and the back image come from intent extras. The reset button clears stored
 * trim values immediately and shows a toast.
 */
package ufo.module.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView saveView;
	private ImageView modeView;
	private ImageView resolutionView;
	private ImageView thumbView;

	/**
	 * Image ids from the "on" and "off" extras. 0 means not supplied.
	 */
	private int offResource;
	private int onResource;

	private boolean autoSave;
	private boolean rightHand;
	private boolean thumb;
	private boolean highResolution;

	private void updateToggle(ImageView iv, boolean toggle) {
		// When either image id is missing, the toggle views keep whatever image they had, although
		// the flag still flips.
		if (offResource > 0 && onResource > 0) {

			int resId = toggle ? onResource : offResource;

			iv.setImageResource(resId);
		}
	}

	private void readSettings() {
		autoSave = SettingPrefs.isAutoSave(this);
		rightHand = SettingPrefs.isRightHand(this);
		// Stored resolution 1 means high. Any other value reads as low.
		highResolution = SettingPrefs.getResolution(this) == 1;
		thumb = SettingPrefs.isThumb(this);
		onResource = getIntent().getIntExtra("on", 0);
		offResource = getIntent().getIntExtra("off", 0);
	}

	private void bindViews() {
		saveView = (ImageView) findViewById(R.id.iv_save);
		modeView = (ImageView) findViewById(R.id.iv_mode);
		resolutionView = (ImageView) findViewById(R.id.iv_resolution);
		thumbView=(ImageView)findViewById(R.id.iv_setting_thumb);

		saveView.setOnClickListener(this);
		modeView.setOnClickListener(this);
		thumbView.setOnClickListener(this);
		resolutionView.setOnClickListener(this);
		findViewById(R.id.rl_reset).setOnClickListener(
				this);

		updateToggle(saveView, autoSave);
		updateToggle(modeView, rightHand);
		updateToggle(resolutionView, highResolution);
		updateToggle(thumbView, thumb);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		readSettings();
		bindViews();
		setupBackButton();
	}

	/**
	 * Clicks change only the fields, so this write-back is what persists them. Leaving the screen
	 * any other way than through onStop would lose the changes.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		SettingPrefs.saveAutoSave(this, autoSave);
		SettingPrefs.saveRightHand(this, rightHand);
		SettingPrefs.saveThumb(this, thumb);
		SettingPrefs.saveResolution(this,
				highResolution ? 1
						: 0);
	}

	protected void setupBackButton() {
		int resId = getIntent().getIntExtra("back", 0);
		// Without a "back" extra the back view gets no image and no click handler.
		if (resId == 0) {
			Log.e("SettingActivity", "Return button image is not set");
		} else {
			ImageView backView = (ImageView) findViewById(R.id.iv_back);
			backView.setImageResource(resId);
			backView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.iv_save) {
			autoSave = !autoSave;
			updateToggle(saveView, autoSave);
		} else if (id == R.id.iv_mode) {
			rightHand = !rightHand;
			updateToggle(modeView, rightHand);
		} else if (id == R.id.iv_resolution) {
			highResolution = !highResolution;
			updateToggle(resolutionView, highResolution);
		} else if (id == R.id.rl_reset) {
			SettingPrefs.resetTrim(this);
			Toast.makeText(this, "Reset  parameters success", Toast.LENGTH_SHORT)
					.show();
		} else if (id == R.id.iv_setting_thumb) {
			thumb = !thumb;
			updateToggle(thumbView, thumb);
		} else {
			// Any other view routed to this handler closes the screen.
			finish();
		}
	}

}
