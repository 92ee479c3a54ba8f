/*
 * Shows a scanned food's nutrition values for editing, read from a JSON string in the launching
 * intent whose "result" object holds per-serving fields. On save it validates the form and
 * rebuilds a JSON object with the same key names under "result". It passes that object, the name
 * and the net carbs to one of three parent screens, chosen by the "parent" extra and reached
 * through their static self fields. Cancel, back, a successful save and a JSON parse failure all
 * leave through showItem, which pops this screen and opens the parent's item detail.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class EditScannedItem extends Activity implements View.OnClickListener {
	private Button saveBtn, btnCancel;
	private String scanDataStr = "";
	private String netCarbsValue = "";
	private TextView nameET, servingSizeET, unitNameET, carbsET, totalCarbsET, fiberET, caloriesET, fatET, proteinET;
	private int foodID;
	private static final String TAG = EditScannedItem.class.getSimpleName();
	private Double servingSizeValue;
	private String itemName;
	private String parentActivity;
	private String upcString;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_item);
		
		TextView titleString = (TextView) this.findViewById(R.id.sectiontitle);
		getApp().setTitleStyle(titleString);
		// "food", "dailyPlan" and "progress" select a parent. Any other value makes showItem and
		// submitForm do nothing for the parent. callAlert calls equals on this value, so it must
		// not be null there.
		parentActivity = getIntent().getStringExtra("parent");
		// Defaults to 0 when the extra is absent; it is only handed back to the parent's
		// showItemDetail.
		foodID = getIntent().getIntExtra("id", 0);
		
		titleString.setText("Custom Food");
		
		btnCancel = (Button) this.findViewById(R.id.btn_title_cancel);
		btnCancel.setOnClickListener(this);
		
		saveBtn = (Button) findViewById(R.id.btn_save);
		saveBtn.setOnClickListener(this);

		nameET = (TextView) findViewById(R.id.et_name);
		servingSizeET = (TextView) findViewById(R.id.et_serving_size);
		unitNameET = (TextView) findViewById(R.id.et_unit_name);
		carbsET = (TextView) findViewById(R.id.et_carbs);
		totalCarbsET = (TextView) findViewById(R.id.et_total_carbs);
		fiberET = (TextView) findViewById(R.id.et_fiber);
		caloriesET = (TextView) findViewById(R.id.et_calories);
		fatET = (TextView) findViewById(R.id.et_fat);
		proteinET = (TextView) findViewById(R.id.et_protein);

		
		try {
			scanDataStr = getIntent().getStringExtra("scandata");
			JSONObject jObj = new JSONObject(scanDataStr);
			// getJSONObject and getDouble throw JSONException when the key is missing, which sends
			// control to the catch block below.
			JSONObject jResult = jObj.getJSONObject("result");
			itemName = getIntent().getStringExtra("scanname");
			nameET.setText(itemName);
			upcString = getIntent().getStringExtra("upc");
			// Fractions are kept, so 12.7 carbs and 3.4 fiber give net carbs 9.3.
			double carboPerServing = jResult.getDouble("carbo_per_serving");
			
			//use the net carbs passed in, otherwise derive them from total carbs and fiber
			if(getIntent().getStringExtra("scannetcarbs")!=null && getIntent().getStringExtra("scannetcarbs").length()>0) {
				// A non-empty net carbs extra is used as given, without checking it against total
				// carbs and fiber.
				netCarbsValue = getIntent().getStringExtra("scannetcarbs");
			} else if(jResult.has("fiber_per_serving")) {
				netCarbsValue = String.valueOf(carboPerServing - jResult.getDouble("fiber_per_serving"));
			} else {
				netCarbsValue = String.valueOf(carboPerServing);
			}
			
			String servingSize = getApp().formatListNumber(jResult.getString("serving_size"));
			servingSizeET.setText(servingSize);
			unitNameET.setText(jResult.getString("serving_size_uom"));
			servingSizeValue = Double.parseDouble(jResult.getString("serving_size"));
			totalCarbsET.setText(getApp().formatListNumber(String.valueOf(carboPerServing)));
			// Whichever branch set netCarbsValue, it is passed through formatListNumber before it
			// is displayed.
			carbsET.setText(getApp().formatListNumber(netCarbsValue));
			// Fiber is optional; when it is absent the field stays empty, and submitForm later
			// stores it as "0".
			if (jResult.has("fiber_per_serving")) {
				fiberET.setText(getApp().formatListNumber(jResult.getString("fiber_per_serving")));
			}
			// These getString calls throw if a key is missing, which skips the remaining fields.
			caloriesET.setText(getApp().formatListNumber(jResult.getString("calories_per_serving")));
			fatET.setText(getApp().formatListNumber(jResult.getString("total_fat_per_serving")));
			proteinET.setText(getApp().formatListNumber(jResult.getString("protein_per_serving")));
			
			
			
			

		} catch (JSONException e) {
			e.printStackTrace();
			// On any missing key or malformed JSON the user is returned to the parent's detail
			// screen instead of seeing a partly filled form.
			showItem();
		}

	}

	/**
	 * Validates the form and passes the edited item to the parent activity.
	 */
	private void submitForm() {
		Boolean valid = false;
		
		String name = nameET.getText().toString().trim();
		String servingSize = servingSizeET.getText().toString().trim();
		String unitName = unitNameET.getText().toString().trim();
		String netCarbs = carbsET.getText().toString().trim();
		String fiber = fiberET.getText().toString().trim();
		String calories = caloriesET.getText().toString().trim();
		String fat = fatET.getText().toString().trim();
		String protein = proteinET.getText().toString().trim();
		String carbs = totalCarbsET.getText().toString().trim();


		// The checks run in this order and only the first empty required field is reported; fiber,
		// calories, fat and protein are optional.
		if (name.length() == 0) {
			callAlert(getString(R.string.error_name_required));
		} else if (servingSize.length() == 0) {
			callAlert(getString(R.string.error_serving_size_required));
		} else if (unitName.length() == 0) {
			callAlert(getString(R.string.error_unit_name_required));
		} else if (netCarbs.length() == 0) {
			callAlert(getString(R.string.error_net_carbs_required));
		} else if (carbs.length() == 0) {
			callAlert(getString(R.string.error_total_carbs_required));
		} else {

			// Blank optional fields are sent as the string "0" so every key in the result object
			// has a value.
			if (fiber.length() == 0) {
				fiber = "0";
			}
			if (calories.length() == 0) {
				calories = "0";
			}
			if (fat.length() == 0) {
				fat = "0";
			}
			if (protein.length() == 0) {
				protein = "0";
			}
		try {
			JSONObject jsonObjResult = new JSONObject();
			// All values are stored as strings, under the same keys that onCreate reads, so the
			// object has the shape of the incoming scan data.
			jsonObjResult.put("total_fat_per_serving", fat);
			jsonObjResult.put("fiber_per_serving", fiber);
			jsonObjResult.put("protein_per_serving", protein);
			jsonObjResult.put("carbo_per_serving", carbs);
			jsonObjResult.put("calories_per_serving", calories);
			jsonObjResult.put("serving_size", servingSize);
			jsonObjResult.put("serving_size_uom", unitName);
			jsonObjResult.put("upc", upcString);
			
			JSONObject nutritionalInfo = new JSONObject();
			// Wrapping the values under "result" mirrors the structure parsed in onCreate.
			nutritionalInfo.put("result", jsonObjResult);
			
		
				if("food".equals(parentActivity)) {
					FoodParent.self.updateScannedItem(name, nutritionalInfo, netCarbs);
				} else if("dailyPlan".equals(parentActivity)) {
					DailyPlanParent.self.updateScannedItem(name, nutritionalInfo, netCarbs);
				} else if("progress".equals(parentActivity)) {
					ProgressParent.self.updateScannedItem(name, nutritionalInfo, netCarbs);
				}
				// Runs after the parent update, so the detail screen it opens is shown after the
				// update call has returned.
				showItem();
			} catch (JSONException e) {
				e.printStackTrace();
				// On a JSON error the alert is shown and the user stays on this form.
				callAlert(getString(R.string.error_registration));
			}

		}

	}
	
	private void callAlert(String message) {
		// The dialog is built on the parent activity's context; "dailyPlan" and any unmatched
		// value both fall through to DailyPlanParent.
		Context context = null;
		if(parentActivity.equals("food")) {
			context = FoodParent.self;
		} else if(parentActivity.equals("progress")) {
			context = ProgressParent.self;
		} else {
			context = DailyPlanParent.self;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		dialog.show();
	}
	
	private TorveviaApp getApp() {
		return (TorveviaApp)super.getApplication();
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by reference against the two views wired up in onCreate.
		if (v == this.btnCancel) {
			this.showItem();
		} else if (v == this.saveBtn) {
			this.submitForm();
		}

	}

	@Override
	public void onBackPressed() {
		// super is not called, so the back key only runs showItem and does not perform the default
		// back handling.
		this.showItem();
	}
	
	private void showItem() {
		// Each branch first pops this screen from the parent's view stack, then opens the detail
		// for foodID; dailyPlan's variant takes extra arguments.
		if("food".equals(parentActivity)) {
			FoodParent.self.popView();
			FoodParent.self.showItemDetail(foodID);
		} else if("dailyPlan".equals(parentActivity)) {
			DailyPlanParent.self.popView();
			DailyPlanParent.self.showItemDetail(foodID, "FoodGrocery",false,false);
		} else if("progress".equals(parentActivity)) {
			ProgressParent.self.popView();
			ProgressParent.self.showItemDetail(foodID);
		}
		
	}

}
