/*
 * Forwards the launch intent, with its action, data and extras, to MainActivity and then finishes
 * itself.
 */
package obrelia.s10.mp3player.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class StartUpActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    intent.setClass(this, MainActivity.class);
    // CLEAR_TOP together with SINGLE_TOP makes an existing MainActivity on the task's stack come
    // to the front and receive the intent, instead of a second copy being started.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
  }

}
