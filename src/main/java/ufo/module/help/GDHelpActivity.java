/*
 * Help screen that shows only the first image id passed in the intent, or nothing when the array
 * is null or empty, and closes on back.
 */
package ufo.module.help;

import android.os.Bundle;
import android.widget.ImageView;

public class GDHelpActivity extends BaseHelpActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_gd);

		readImages();
		showImage();
		setupBackButton();
	}

	@Override
	protected void onBack() {
		finish();
	}

	private void showImage() {
		if (images != null && images.length > 0) {
			((ImageView) findViewById(R.id.iv_help))
					.setImageResource(images[0]);
		}
	}

}
