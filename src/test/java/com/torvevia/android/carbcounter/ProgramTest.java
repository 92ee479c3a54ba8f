/*
 * Covers the Program tab and the phase food lists behind it. openProgram taps the fourth tab and
 * returns the PhasesList held by PhasesActivity.self. tap clicks a view and advances the main
 * looper by a second, so the list has slid out and back in before groups reads the expandable
 * list's group names. Further tests cover the phase info dialog, a food's detail under a German
 * default locale, and a scanned item opened straight from an intent. The last test has
 * PhasesDataHandler parse a plist, where getData(5) is the merged list of phases one to four.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(HostRunner.class)
public class ProgramTest {

	private static PhasesList openProgram() {
		TorveviaCarbCounterActivity main = Host.launch(false).get();
		main.getTabWidget().getChildAt(3).performClick();
		Host.settle();
		// The list screen runs inside PhasesActivity, so it is read from that activity's current
		// activity.
		return (PhasesList) PhasesActivity.self.getCurrentActivity();
	}

	/** Taps a view of the list screen and lets its list slide out and in. */
	private static void tap(PhasesList list, int id) {
		list.findViewById(id).performClick();
		// idleFor runs every main-looper task due within the next second, which covers the list's
		// slide out and in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String[] groups(PhasesList list) {
		ExpandableListAdapter adapter = ((ExpandableListView) list.findViewById(R.id.foodlist1)).getExpandableListAdapter();
		String[] names = new String[adapter.getGroupCount()];
		for (int i = 0; i < names.length; i++) {
			// toString is needed because the adapter hands its groups back as Objects.
			names[i] = adapter.getGroup(i).toString();
		}
		return names;
	}

	@Test
	public void splashThenTheFoodListOfEachPhaseAndOfFourPointO() {
		PhasesList list = openProgram();
		View splash = list.findViewById(R.id.splash_wrapper);
		// The splash covers the list when the tab first opens.
		assertTrue(splash.isShown());

		tap(list, R.id.phases_splash_btn);
		assertFalse(splash.isShown());
		assertArrayEquals(new String[] {"Vegetables", "Proteins", "Cheeses"}, groups(list));
		tap(list, R.id.phase2_btn);
		assertArrayEquals(new String[] {"Nuts and Seeds", "Cheeses", "Bars and Shakes"}, groups(list));
		tap(list, R.id.phase3_btn);
		assertArrayEquals(new String[] {"Cheeses", "Bars and Shakes"}, groups(list));
		tap(list, R.id.phase4_btn);
		assertArrayEquals(new String[] {"Grains", "Vegetables"}, groups(list));
		tap(list, R.id.torvevia40_btn);
		// The 4.0 list holds the groups of every phase sorted by name, and it also changes the
		// info button's text.
		assertArrayEquals(new String[] {"Bars and Shakes", "Cheeses", "Grains", "Nuts and Seeds", "Proteins", "Vegetables"}, groups(list));
		assertEquals(list.getString(R.string.torvevia40info), ((TextView) list.findViewById(R.id.phases_info_btn)).getText());

		// Back on the list screen returns to the splash, and choosing 4.0 from there hides it
		// again, showing the full six groups.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isShown());
		tap(list, R.id.torvevia40_btn);
		assertFalse(splash.isShown());
		assertEquals(6, groups(list).length);
	}

	@Test
	public void infoDialogShowsThePhaseInfoAndCloses() {
		PhasesList list = openProgram();
		tap(list, R.id.phases_splash_btn);
		tap(list, R.id.phases_info_btn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView image = (ImageView) dialog.findViewById(R.id.image_view);
		// Before 4.0 is chosen the dialog shows the torvevia20_mobi image; after it is chosen, the
		// torvevia40_mobi one.
		assertEquals(R.drawable.torvevia20_mobi, shadowOf(image.getDrawable()).getCreatedFromResId());
		dialog.findViewById(R.id.close_btn).performClick();
		assertFalse(dialog.isShowing());

		tap(list, R.id.torvevia40_btn);
		tap(list, R.id.phases_info_btn);
		dialog = ShadowDialog.getLatestDialog();
		image = (ImageView) dialog.findViewById(R.id.image_view);
		assertEquals(R.drawable.torvevia40_mobi, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aFoodOpensItsDetail() {
		Locale before = Locale.getDefault();
		// Under a German default locale decimals format with a comma, and the detail must still
		// show its title, serving size and four nutrients; the finally block restores the locale
		// for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			openDetail();
		} finally {
			Locale.setDefault(before);
		}
	}

	private static void openDetail() {
		PhasesList list = openProgram();
		tap(list, R.id.phases_splash_btn);
		ExpandableListView foods = (ExpandableListView) list.findViewById(R.id.foodlist1);
		foods.expandGroup(0);
		// With group 0 expanded, flat position 0 is the group, 1 its first child and 2 its second,
		// Broccoli; performItemClick accepts a null view for this lookup.
		foods.performItemClick(null, 2, 0);
		Host.settle();

		PhasesDetail detail = (PhasesDetail) PhasesActivity.self.getCurrentActivity();
		assertEquals("Broccoli, raw, chopped", ((TextView) detail.findViewById(R.id.phasestitle)).getText().toString());
		assertEquals("Serving Size: 1 cup", ((TextView) detail.findViewById(R.id.servingsize)).getText().toString());
		assertEquals(4, ((ListView) detail.findViewById(R.id.atikinsInfoList)).getAdapter().getCount());
		// Back from the detail returns to the Program tab's food list.
		detail.onBackPressed();
		assertTrue(foods.isShown());
	}

	@Test
	public void aScannedItemWithoutANameShowsItsCategoryAndTheDisclaimer() {
		Host.launch(false);
		// The detail is built straight from an intent carrying the scanned data as a JSON string;
		// that data has no item name, so the category becomes the title.
		Intent scan = new Intent(Host.app(), PhasesDetail.class).putExtra("id", -5).putExtra("parent", "food")
				.putExtra("scandata", "{result:{category:'Snack bar',serving_size:'1',serving_size_uom:'bar',carbo_per_serving:20,"
						+ "fiber_per_serving:8,calories_per_serving:'190',total_fat_per_serving:'7',protein_per_serving:'10'}}");
		PhasesDetail detail = Robolectric.buildActivity(PhasesDetail.class, scan).setup().get();
		assertEquals("Snack bar", ((TextView) detail.findViewById(R.id.phasestitle)).getText().toString());
		// The meat disclaimer view is shown for the scanned item too.
		assertTrue(detail.findViewById(R.id.meat_disclaimer).isShown());
	}

	@Test
	public void fourPointOMergesPhasesOneToFourByNameKeepingTheFirstId() throws Exception {
		// Four phases are built, with Vegetables and Berries each appearing in two of them and
		// Broccoli in both Vegetables groups, under ids 2 and 9.
		String xml = "<plist><dict>"
				+ phase("P1", group("Vegetables", item("Spinach", "3") + item("Broccoli", "2")))
				+ phase("P2", group("Berries", item("Raspberries", "5")))
				+ phase("P3", group("Vegetables", item("Broccoli", "9") + item("Beets", "7")) + group("Apples", "")
						+ group("Salt &amp; Pepper", item("Black &amp; white", "8")))
				+ phase("P4", group("Berries", item("Blueberries", "4")))
				+ "</dict></plist>";
		PhasesDataHandler handler = new PhasesDataHandler();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		// The handler gathers the phases while the SAX parser streams the document, and the &amp;
		// entities reach it as a plain &.
		reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));

		PhasesFoodList forty = handler.getData(5);
		// Phase 5 sorts the union of group names and, within each group, the item names; Apples
		// stays in as an empty group.
		assertArrayEquals(new String[] {"Apples", "Berries", "Salt & Pepper", "Vegetables"}, forty.getGroups());
		assertArrayEquals(new String[][] {{}, {"Blueberries", "Raspberries"}, {"Black & white"}, {"Beets", "Broccoli", "Spinach"}}, forty.getChildren());
		// Broccoli appears in phases 1 and 3 with ids 2 and 9, and the merged list keeps 2, the id
		// from its first phase, so Vegetables gives 7, 2, 3 for Beets, Broccoli and Spinach.
		assertArrayEquals(new String[][] {{}, {"4", "5"}, {"8"}, {"7", "2", "3"}}, forty.getChildrenIds());
		// Merging leaves phase 3's own list in document order, Broccoli before Beets, with the
		// empty Apples group still in place.
		assertArrayEquals(new String[][] {{"Broccoli", "Beets"}, {}, {"Black & white"}}, handler.getData(3).getChildren());
	}

	private static String phase(String name, String groups) {
		// Each phase is a key followed by an array of group dicts.
		return "<key>" + name + "</key><array>" + groups + "</array>";
	}

	private static String group(String title, String items) {
		// A group dict pairs a title with an items array, which may be empty.
		return "<dict><key>title</key><string>" + title + "</string><key>items</key><array>" + items + "</array></dict>";
	}

	private static String item(String title, String id) {
		// Each item carries its title and its id under stagingFoodID.
		return "<dict><key>title</key><string>" + title + "</string><key>stagingFoodID</key><string>" + id + "</string></dict>";
	}
}
