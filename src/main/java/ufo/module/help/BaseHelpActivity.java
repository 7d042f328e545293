/*
 * Base for help screens that take an array of image resource ids and a back-button image from the
 * launching intent, and route back clicks to the subclass's onBack().
 */
package ufo.module.help;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public abstract class BaseHelpActivity extends AppCompatActivity {
	
	int[] images;
	
	protected abstract void onBack();
	
	/**
	 * Must run after setContentView, because it looks up R.id.back. A missing "back" extra yields
	 * 0, which clears the background.
	 */
	protected void setupBackButton() {
		int backResourceId = getIntent().getIntExtra("back", 0);
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setBackgroundResource(backResourceId);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
	}
	
	protected void readImages() {
		// Stays null when the intent has no "images" extra. Subclasses check for this.
		images = getIntent().getIntArrayExtra("images");
	}

}
