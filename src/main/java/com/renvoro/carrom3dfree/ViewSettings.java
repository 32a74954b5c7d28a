/*
 * Shows a modal dialog of game view settings and keeps its controls in step with the shared
 * GameConfig. The constructor only builds the dialog from a layout; show() displays it, loads each
 * control's state from the config, and then attaches the listeners. Each handler writes one
 * setting into GameConfig, pushes it to the game fragment, engine or renderer where those
 * references are non-null, and shows a short toast. resetToDefault writes the defaults and then
 * refreshes the controls through the same path show() uses.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

public class ViewSettings
{
  /**
   * Context for inflating the layout and showing toasts.
   */
  Activity activity;
  GameConfig gameConfig;
  GameEngine gameEngine;
  AlertDialog dialog;
  View customView;
  /**
   * May be null, so every call into the fragment is guarded.
   */
  GameActivity.PlaceholderFragment gameFragment;

  public ViewSettings(Activity activity, GameConfig gameConfig, GameEngine gameEngine, GameActivity.PlaceholderFragment gameFragment)
  {
    this.activity = activity;
    this.gameConfig = gameConfig;
    this.gameEngine = gameEngine;
    this.gameFragment = gameFragment;
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    LayoutInflater inflater = activity.getLayoutInflater();

    // The layout is inflated with no parent because AlertDialog places it in its own content area.
    customView = inflater.inflate(R.layout.dialog_view_settings, null);
    builder.setView(customView);

    // The listener does nothing; an AlertDialog button closes the dialog by default, so the button
    // serves only to close it.
    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    dialog = builder.create();
  }

  public void show()
  {
    // getButton returns null until the dialog has been created, so the dialog must be shown before
    // its positive button is styled.
    dialog.show();

    Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    if (buttonPositive != null) buttonPositive.setBackgroundResource(R.drawable.dialog_button);

    // Controls are loaded from the config before listeners are attached here. On the first show,
    // the setChecked calls therefore do not fire any handler or toast.
    initToggleButtons();
    initAdjustWidth();

    final Button scoreboard = (Button) customView.findViewById(R.id.toggleButton0);
    final ToggleButton arrows = (ToggleButton) customView.findViewById(R.id.toggleButton2);
    final ToggleButton lockUnlock = (ToggleButton) customView.findViewById(R.id.toggleButton3);
    final ToggleButton cameraFixability = (ToggleButton) customView.findViewById(R.id.toggleButton4);
    final Button defaultButton = (Button) customView.findViewById(R.id.buttonDefault);

    final ToggleButton tableTopButton = (ToggleButton) customView.findViewById(R.id.toggleButton5);

    scoreboard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickScore(v, scoreboard);
      }
    });

    arrows.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onClickArrows(buttonView, isChecked);
      }
    });

    lockUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onClickLockUnlock(buttonView, isChecked);
      }
    });

    cameraFixability.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onClickCamera(buttonView, isChecked);
      }
    });

    tableTopButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onClickTableTop(buttonView, isChecked);
      }
    });

    defaultButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resetToDefault();
      }
    });
  }

  /**
   * Copies GameConfig into the controls. Two toggles are inverted: checked arrows means hideArrow
   * is false, and checked lock means lockOrientation is false. Once show() has attached listeners,
   * setChecked fires the matching handler whenever a state actually changes.
   */
  void initToggleButtons()
  {
    final Button scoreboard = (Button) customView.findViewById(R.id.toggleButton0);
    final ToggleButton arrows = (ToggleButton) customView.findViewById(R.id.toggleButton2);
    final ToggleButton lockUnlock = (ToggleButton) customView.findViewById(R.id.toggleButton3);
    final ToggleButton cameraFixability = (ToggleButton) customView.findViewById(R.id.toggleButton4);
    final ToggleButton tableTopButton = (ToggleButton) customView.findViewById(R.id.toggleButton5);

    if (gameConfig.cameraFixability) cameraFixability.setChecked(true); else cameraFixability.setChecked(false);
    if (gameConfig.lockOrientation) lockUnlock.setChecked(false); else lockUnlock.setChecked(true);
    // hideScoreboard holds a three-way state: 0 shown, 1 hidden, 2 mini.
    if (gameConfig.hideScoreboard == 2) scoreboard.setText("Mini");
    else if (gameConfig.hideScoreboard == 1) scoreboard.setText("Hidden"); else scoreboard.setText("Shown");
    if (gameConfig.hideArrow) arrows.setChecked(false); else arrows.setChecked(true);
    if (gameConfig.tableTop) tableTopButton.setChecked(true); else tableTopButton.setChecked(false);
  }

  void resetToDefault()
  {
    gameConfig.hideArrow = false;
    if (gameFragment != null) gameFragment.setArrowShowHide();

    gameConfig.hideScoreboard = 0;
    if (gameFragment != null) gameFragment.setScoreboardShowHide();

    // No fragment or engine call follows because the orientation lock is only stored in the
    // config.
    gameConfig.lockOrientation = false;

    gameConfig.cameraFixability = true;
    if (gameEngine != null) gameEngine.fixCamera = gameConfig.cameraFixability;

    gameConfig.tableTop = false;

    SeekBar seekBarView = (SeekBar) customView.findViewById(R.id.seekBar1);
    gameConfig.guidingWidth = 20;
    // The bar holds width minus 15, so the default 20 becomes progress 5. If the value changes,
    // the bar's listener also writes the width back and updates the renderer.
    seekBarView.setProgress(gameConfig.guidingWidth - 15);

    adjustGudidingWidthRenderer();

    // Runs last so the controls show the defaults just written. Any toggle whose state changes
    // fires its handler and toast.
    initToggleButtons();
  }

  public void onClickArrows(View v, boolean isChecked)
  {
    gameConfig.hideArrow = !isChecked;
    if (gameFragment != null) gameFragment.setArrowShowHide();

    if (gameConfig.hideArrow)
      Toast.makeText(activity, "Striker guiding arrows will be hidden in the game view.", Toast.LENGTH_SHORT).show();
    else
      Toast.makeText(activity, "Striker guiding arrows will be shown in the game view.", Toast.LENGTH_SHORT).show();
  }

  /**
   * Advances the scoreboard mode 0 to 1 to 2 and back to 0. For example, from mini (2) the mode
   * wraps to (2+1)%3 = 0, shown.
   */
  public void onClickScore(View v, Button scoreboard)
  {
    gameConfig.hideScoreboard = (gameConfig.hideScoreboard + 1) % 3;
    if (gameFragment != null) gameFragment.setScoreboardShowHide();

    if (gameConfig.hideScoreboard == 1) {
      scoreboard.setText("Hidden");
      Toast.makeText(activity, "Scoreboard will be hidden in the game view.", Toast.LENGTH_SHORT).show();
    } else if (gameConfig.hideScoreboard == 2) {
      scoreboard.setText("Mini");
      Toast.makeText(activity, "Mini scoreboard will be shown in the game view.", Toast.LENGTH_SHORT).show();
    } else {
      scoreboard.setText("Shown");
      Toast.makeText(activity, "Scoreboard will be shown in the game view.", Toast.LENGTH_SHORT).show();
    }
  }

  public void onClickLockUnlock(View v, boolean isChecked)
  {
    gameConfig.lockOrientation = !isChecked;
    if (gameConfig.lockOrientation)
      Toast.makeText(activity, "The board movements will be locked while aiming.", Toast.LENGTH_SHORT).show();
    else
      Toast.makeText(activity, "The board movements will be unlocked while aiming.", Toast.LENGTH_SHORT).show();
  }

  public void onClickCamera(View v, boolean isChecked)
  {
    // If both player types are 0, the change is refused: the config and engine keep their values
    // and only a toast is shown.
    if ((gameEngine != null) && (gameEngine.playerTypes[0] == 0) && (gameEngine.playerTypes[1] == 0))
    {
      Toast.makeText(activity, "When both players are human players, camera will always be unfixed.", Toast.LENGTH_SHORT).show();
      return;
    }

    gameConfig.cameraFixability = isChecked;

    if (gameConfig.cameraFixability)
      Toast.makeText(activity, "The camera will be fixed, when player's turn is changed.", Toast.LENGTH_SHORT).show();
    else
      Toast.makeText(activity, "The camera will be rotated, when player's turn is changed (when not in table-top mode).", Toast.LENGTH_SHORT).show();

    if (gameEngine != null) gameEngine.fixCamera = gameConfig.cameraFixability;
  }

  public void onClickTableTop(View v, boolean isChecked)
  {
    gameConfig.tableTop = isChecked;

    if (gameConfig.tableTop)
    {
      Toast.makeText(activity, "Table-top mode allows two players to play from two sides of the board. You can not tilt the board in this mode.", Toast.LENGTH_SHORT).show();
    }

    // The front player goes back to 0 on every table-top change, whether it is switched on or off.
    gameConfig.frontPlayer = 0;
  }

  /**
   * The renderer takes the width as a fraction: the default 20 becomes 0.02.
   */
  void adjustGudidingWidthRenderer()
  {
    if ((gameFragment != null) && (gameFragment.gameRenderer != null))
      gameFragment.gameRenderer.arrowWidth = gameConfig.guidingWidth / 1000f;
  }

  private void initAdjustWidth()
  {
    try
    {
      // Seek bar progress 0..10 maps to guiding width 15..25
      final SeekBar seekBarView = (SeekBar) customView.findViewById(R.id.seekBar1);
      seekBarView.setMax(10);
      seekBarView.setProgress(gameConfig.guidingWidth - 15);

      seekBarView.setOnSeekBarChangeListener(
      new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // fromUser is ignored, so changes made in code, as in resetToDefault, also update the
          // config and renderer.
          gameConfig.guidingWidth = progress + 15;
          adjustGudidingWidthRenderer();
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
      });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
