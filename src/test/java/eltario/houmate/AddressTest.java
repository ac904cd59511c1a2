/*
 * Runs the delivery-address flow from the More tab: it adds an address through the dialog, edits
 * it, then deletes it. After every change it checks both the database rows and the list row drawn
 * on screen. The dialog's region spinners are picked by position, and the expected address text is
 * built from those picks followed by the street.
 */
package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.houmate.db.AddressBean;
import eltario.houmate.db.DBHelper;

public class AddressTest extends ScreenTestBase {

	// Add an address (empty street, name or phone refused), edit it, delete it
	@Test
	public void addEditDeleteAddress() {
		ActMore more = open(launch(), R.id.btnE, ActMore.class);
		// The account row at index 2 is the one that leads to ActMoreAddress.
		accountRow(more, 2).performClick();
		ActMoreAddress screen = next(more, ActMoreAddress.class);
		LinearLayout body = screen.findViewById(R.id.layoutBody);
		// The body's second child opens the add-address dialog.
		body.getChildAt(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Positions 2, 1 and 1 give the region prefix that appears in the stored address below.
		choose(dialog, R.id.spinnerProvince, 2);
		choose(dialog, R.id.spinnerCity, 1);
		choose(dialog, R.id.spinnerRegion, 1);
		String[][] refused = {{"", "王芳", "13800000000"}, {"深南大道1号", "", "13800000000"}, {"深南大道1号", "王芳", ""}};
		int[] hints = {R.string.pleaseInputValidStreet, R.string.pleaseInputValidName, R.string.pleaseInputValidNumber};
		// Each case leaves exactly one field empty; the matching hint must appear and the dialog
		// must stay open.
		for (int i = 0; i < 3; i++) {
			saveAddress(dialog, refused[i][0], refused[i][1], refused[i][2]);
			assertEquals(screen.getString(hints[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		saveAddress(dialog, "深南大道1号", "王芳", "13800000000");
		assertFalse(dialog.isShowing());
		AddressBean stored = stored().get(0);
		// Province, city, region and street are joined with no separator.
		assertEquals("广东省深圳市罗湖区深南大道1号", stored.address);
		assertEquals("王芳 13800000000", stored.name + " " + stored.tel);
		View row = row(body);
		assertEquals("收货人：王芳", text(row, R.id.accountAddressName));
		assertEquals("地址：广东省深圳市罗湖区深南大道1号", text(row, R.id.accountAddressAddress));

		row.findViewById(R.id.btnEditAddress).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// Lets the edit dialog fill its fields and restore the spinner positions before they are
		// read.
		idle(10);
		assertEquals("王芳", text(dialog.findViewById(android.R.id.content), R.id.accountAddressName));
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinnerCity)).getSelectedItemPosition());
		saveAddress(dialog, "深南大道2号", "李雷", "13900000000");
		// Saving an edit replaces the row rather than adding a second one.
		assertEquals(1, stored().size());
		assertEquals("广东省深圳市罗湖区深南大道2号 李雷 13900000000",
				stored().get(0).address + " " + stored().get(0).name + " " + stored().get(0).tel);
		row = row(body);
		assertEquals("收货人：李雷", text(row, R.id.accountAddressName));

		row.findViewById(R.id.btnEditAddress).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.accountAddressDelete).performClick();
		idle(10);
		assertEquals(0, stored().size());
		// With no addresses left, the body shows an ImageView in place of the list.
		assertTrue(body.getChildAt(0) instanceof ImageView);
	}

	private static View row(LinearLayout body) {
		ListView list = body.findViewById(R.id.lvDetail);
		// Lets the ListView lay out its rows; before that, getChildAt(0) may be null.
		idle(10);
		return list.getChildAt(0);
	}

	private static Vector<AddressBean> stored() {
		return readDatabase("address", DBHelper::getAllAddressBeans);
	}
}
