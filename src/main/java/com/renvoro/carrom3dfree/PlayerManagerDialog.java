/*
 * Lets the user add, rename, retype and delete the players kept in GameConfig through a custom
 * dialog. The constructor only builds the dialog. show() looks up the child views and wires the
 * listeners, so it must run before any handler that touches them. selectedPlayer is -1 in add
 * mode; otherwise it is an index valid both in playerLines and in gameConfig's parallel name and
 * type lists, because loadPlayerList copies them in order. Every successful change saves the
 * configuration and rebuilds the list through refreshList.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PlayerManagerDialog {
	GameConfig gameConfig;
	Activity activity;
	AlertDialog dialog;
	View customView;
	EditText playerNameEdit;
	Spinner playerTypeSpinner;
	Button buttonAdd,buttonDelete;
	ListView listView;
	/**
	 * The adapter holds this same list, so it is cleared and refilled rather than replaced.
	 */
	List<Player> playerLines=new ArrayList<Player>();
	PlayerAdapter listAdapter;
	int selectedPlayer=-1;
	
	/**
	 * initializes the dialog box of the player manager
	 */
	public PlayerManagerDialog(Activity activity,GameConfig gameConfig) {
		this.gameConfig=gameConfig;
		this.activity=activity;
		
		// add a custom layout to the AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		customView=inflater.inflate(R.layout.dialog_player_mgt, null);
		builder.setView(customView);
		
		//add the close button
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
               // Empty on purpose, because the dialog dismisses itself when its button is pressed.
               public void onClick(DialogInterface dialog, int id) {                	   
               }
		});
		
		dialog=builder.create();
	}
	
	public void show() {
		dialog.show();
		
		//set background of the dialog buttons
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(positiveButton!=null)
			positiveButton.setBackgroundResource(R.drawable.dialog_button);
		Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if(negativeButton!=null)
			negativeButton.setBackgroundResource(R.drawable.dialog_button);		
		
		//set references to all the components
		playerNameEdit=(EditText) customView.findViewById(R.id.edit_name);
		playerTypeSpinner=(Spinner) customView.findViewById(R.id.spinner_type);
		buttonAdd=(Button) customView.findViewById(R.id.button_add);
		buttonDelete=(Button) customView.findViewById(R.id.button_del);
		listView=(ListView) customView.findViewById(R.id.list);
		
		initPlayerList();
		showEmptyMsg();
		
		// Exceptions from the handlers are swallowed, so a failed save or lookup leaves the dialog
		// open with no message.
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					onClickAddPlayer(v);
				}catch(Exception ex){	}
			}
		});
		
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					onClickDelete(v);
				}catch(Exception ex){	}
			}
		});
	}

	public void showEmptyMsg() {
		TextView emptyBox=(TextView) customView.findViewById(R.id.empty);
		if(playerLines.size()>0)
			emptyBox.setVisibility(View.INVISIBLE);
		else
			emptyBox.setVisibility(View.VISIBLE);
	}
	
	public void onClickAddPlayer(View button) {
		String playerName;
		playerName=playerNameEdit.getText().toString().trim();
		// The name is trimmed first, so a whitespace-only entry is also rejected.
		if("".equals(playerName)) {
			Toast.makeText(activity, "Name should be non-empty.", Toast.LENGTH_SHORT).show();
			return;
		}
		// The spinner position is stored directly as the player type, and PlayerAdapter later uses
		// it to index basicPlayers.
		int selectedPos=playerTypeSpinner.getSelectedItemPosition();
		
		if(selectedPlayer==-1) {
			// A false result from addPlayer is reported as a duplicate name. The form is cleared
			// only on success.
			boolean validated=gameConfig.addPlayer(playerName,selectedPos);
			if(!validated) {
				Toast.makeText(activity, playerName+" player already exists.",Toast.LENGTH_SHORT).show();
				return ;
			} else {
				gameConfig.saveConfigs();
				refreshList();
				Toast.makeText(activity, playerName+" is added as a player.",Toast.LENGTH_SHORT).show();
				playerNameEdit.setText("");
				playerTypeSpinner.setSelection(0);
			}
		} else {
			// In update mode the selection is kept, so the form keeps showing the edited player.
			boolean validated=gameConfig.updatePlayer(selectedPlayer, playerName,selectedPos);
			if(!validated ){
				Toast.makeText(activity, playerName+" player already exists.",Toast.LENGTH_SHORT).show();
				return;
			} else {
				gameConfig.saveConfigs();
				refreshList();
				Toast.makeText(activity, playerName+" is updated.",Toast.LENGTH_SHORT).show();
			}
							
		}		
	}	
	
	public void onClickDelete(View button) {
		if(selectedPlayer==-1)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The name shown is read now, but deletePlayer uses selectedPlayer as it stands when Yes
		// is pressed.
		builder.setMessage("Are you sure you want to delete "+ gameConfig.playerNames.get(selectedPlayer));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
				   try {
					   deletePlayer(selectedPlayer);
				   }catch(Exception ex){	}
		           }
	    });
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // User cancelled the dialog
	               }
	    });
	
		AlertDialog dialog=builder.create();
		dialog.show();
		
		try {
			//set background of the dialog buttons
			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if(positiveButton!=null)
				positiveButton.setBackgroundResource(R.drawable.dialog_button);
			Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if(negativeButton!=null)
				negativeButton.setBackgroundResource(R.drawable.dialog_button);
		} catch (Exception ex) { }
	}
	

	
	void deletePlayer(int index) {
		gameConfig.deletePlayer(index);
		selectedPlayer=-1;
		updatePlayerSelected();
		// loadDefaultConfigs runs after the removal and before saveConfigs, so its result is saved
		// together with the deletion.
		gameConfig.loadDefaultConfigs();
		playerNameEdit.setText("");
		playerTypeSpinner.setSelection(0);
		gameConfig.saveConfigs();

		refreshList();
	}
	
	void initPlayerList() {
		loadPlayerList();
		selectedPlayer=-1;
		
		listAdapter=new PlayerAdapter(activity, R.layout.row_player, playerLines);
		listView.setAdapter(listAdapter);
		
		updatePlayerSelected();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The last clicked row view; its background is cleared when the selected row is
			// clicked again.
			private View last=null;
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Clicking the selected row returns to add mode, and clicking any other row
				// selects it.
				if(selectedPlayer==pos) {
					selectedPlayer=-1;
					if(last!=null)
						last.setBackgroundResource(android.R.color.transparent);
				} else {
					selectedPlayer=pos ; 
				}
				
				last=view;
				updatePlayerSelected();
			}
		});
	}
	
	/**
	 * In add mode this clears the form and hides Delete. Otherwise it fills the form from
	 * gameConfig at selectedPlayer and labels the button Update.
	 */
	void updatePlayerSelected() {
		if(selectedPlayer==-1) {
			buttonAdd.setVisibility(View.VISIBLE);
			buttonAdd.setText("Add");
			buttonDelete.setVisibility(View.INVISIBLE);
			playerNameEdit.setText("");
			playerTypeSpinner.setSelection(0);
		} else {
			buttonAdd.setVisibility(View.VISIBLE);
			buttonAdd.setText("Update");
			buttonDelete.setVisibility(View.VISIBLE);
			playerNameEdit.setText(gameConfig.playerNames.get(selectedPlayer));
			// The stored type is used as the spinner position, mirroring onClickAddPlayer.
			playerTypeSpinner.setSelection(gameConfig.playerTypes.get(selectedPlayer));
		}
	}

	void loadPlayerList() {
		playerLines.clear();
		for(int i=0;i< gameConfig.playerNames.size();++i) {
			Player player=new Player();
			player.name=gameConfig.playerNames.get(i);
			player.type=gameConfig.playerTypes.get(i);
			playerLines.add(player);
		}
	}
	void refreshList() {
		loadPlayerList();
		listAdapter.notifyDataSetChanged();	
		showEmptyMsg();
	}
	
	public void hide() {
		try {
			dialog.dismiss();
		} catch (Exception e) 	{			
		}
	}

	private class PlayerAdapter extends ArrayAdapter<Player> {

        private List<Player> items;
        Context context;

        public PlayerAdapter(Context context, int textViewResourceId, List<Player> items) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.context=context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused, and a new one is inflated only when none is
                // given.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_player, null);
                }
                Player o=items.get(position);
                if (o != null) {
                        TextView name = (TextView) v.findViewById(R.id.row_player_name);
                        name.setText(o.name);
                        TextView type = (TextView) v.findViewById(R.id.row_player_type);
                        // o.type must be a valid index into basicPlayers.
                        type.setText(gameConfig.basicPlayers[o.type]);
                }
                return v;
        }
	}
	
	/**
	 * Holds one name and type pair copied from gameConfig for display.
	 */
	private class Player {
		String name;
		int type;
	}
}
