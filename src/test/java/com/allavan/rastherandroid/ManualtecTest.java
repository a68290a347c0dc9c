/*
 * Robolectric tests of the manualtec part: the connector screen's menu launching ListaSensores on
 * a schematic file, and the MontaComponente and MontaECU builders that turn a parsed XML document
 * into JavaScript array literals. The menu test runs the splash through Host, writes a schematic
 * into the app's "disk" folder, then starts ConnectorActivity with extras naming that file. The
 * builder tests share state through Globals: load sets the parsed document and a fresh Componente,
 * and each builder's output is read back from the Globals strings it leaves.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import br.com.bradedex.manualtec.ListaSensores;
import br.com.bradedex.manualtec.MontaComponente;
import br.com.bradedex.manualtec.MontaECU;
import br.com.bradedex.manualtec.classes.Componente;
import br.com.bradedex.manualtec.funcoes.Globals;
import br.com.bradedex.manualtec.funcoes.XMLDOMParser;

import com.allavan.rastherandroid.choice.ConnectorActivity;
import com.allavan.rastherandroid.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ManualtecTest {

	/** The manualtec menu opens ListaSensores on the system's schematic, which stops at Crypt's blank cipher. */
	@Test
	public void manualtecMenuOpensListaSensores() throws Exception {
		// Host.install returns the Application whose folders and started-activity queue the test
		// uses.
		Application app = Host.install();
		Robolectric.buildActivity(RastherAndroid.class).setup();
		// The splash must hand over before the connector screen is built; nextStarted takes the
		// intent it starts, with 20000 as its limit.
		Host.nextStarted(20000);
		// Crypt's container: 19 bytes, user 1, length, a 24-character IV and the data, both Base64
		byte[] edat = new byte[55];
		edat[19] = 1;
		// The 28 characters fill offsets 27 through 54, ending on the array's last byte: 24 for
		// the IV, then 4 for the data, while offsets 20 to 26 stay zero.
		System.arraycopy("AAAAAAAAAAAAAAAAAAAAAA==AAAA".getBytes(), 0, edat, 27, 28);
		// The folder is created with getDir("disk", 0), and the launched intent must carry "disk"
		// as dir_edat to find it.
		Files.write(new File(app.getDir("disk", 0), "1.edat").toPath(), edat);
		Intent intent = new Intent(app, ConnectorActivity.class).putExtra("Version", "5").putExtra("Platform", "1")
				.putExtra("Automaker ID", "1").putExtra("Vehicle ID", "10").putExtra("Engine Flag", true)
				.putExtra("Engine ID", "100").putExtra("System Type ID", "1").putExtra("System ID", "1000")
				.putExtra("System Type Image Path", "images/systemtypes/1.rsyt").putExtra("Schematic", "1.edat");
		// The extras describe a selected system; "Schematic" names the file written above.
		Activity connector = Robolectric.buildActivity(ConnectorActivity.class, intent).setup().get();
		assertTrue(shadowOf(connector).clickMenuItem(R.id.manualtec));
		// The menu only starts the activity; Robolectric records the intent, which is checked
		// before the test starts it itself.
		Intent lista = shadowOf(app).getNextStartedActivity();
		assertEquals(ListaSensores.class.getName(), lista.getComponent().getClassName());
		assertEquals("disk", lista.getStringExtra("dir_edat"));
		assertEquals("1.edat", lista.getStringExtra("file_edat"));
		// Host.start runs ListaSensores from the recorded intent, so it reads the schematic named
		// in its extras.
		ListView list = (ListView) Host.start(lista).findViewById(R.id.compListView);
		// No adapter is set because reading the schematic stops at decryption, before any sensor
		// is listed.
		assertNull(list.getAdapter());
		// The first message under the "*Erro*" tag is the exception text, showing where loading
		// stopped.
		assertEquals("Null or empty transformation", ShadowLog.getLogsForTag("*Erro*").get(0).msg);
	}

	/**
	 * Parses the UTF-8 bytes of the string into Globals.docXML and resets Globals.componente, so
	 * each builder starts from this document and an empty component.
	 */
	private static void load(String xml) throws Exception {
		Globals.docXML = new XMLDOMParser().getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		Globals.componente = new Componente();
	}

	/** A component's page arrays: a coloured power pin, a link to a missing component, a component with no pins. */
	@Test
	public void componentPageArrays() throws Exception {
		load("<edat><component id=\"1\" name=\"Pump\"><pin id=\"0\" name=\"A\"/>"
				+ "<connpwrcomp pin=\"0\" label=\"+12V\" color=\"red\"/><conncompcomp pin=\"0\" other=\"9\" pin2=\"0\"/></component>"
				+ "<component id=\"3\" name=\"Lamp\"> </component>"
				+ "<component id=\"2\" name=\"Relay\"><pin id=\"0\" name=\"B\"/></component></edat>");
		// Constructing MontaComponente with a name and id builds component 1's page arrays into
		// Globals as a side effect.
		new MontaComponente("Pump", "1");
		// Pin 0 links to component 9, which the document lacks, so its entry is an empty string
		// rather than left out.
		assertEquals("var arECUBlind = [''];", Globals.sECUBlind);
		// The power connection's label becomes the one generic-label entry.
		assertEquals("var arLabelGenerico = ['+12V'];", Globals.sLabelGenerico);
		// A fresh Componente before the second build, as load gives the first.
		Globals.componente = new Componente();
		new MontaComponente("Lamp", "3");
		// Lamp holds only whitespace and no pins, so the arrays come out as empty but valid
		// literals.
		assertEquals("var arTipo = [];", Globals.sTipo);
		assertEquals("var arECUBlind = [];", Globals.sECUBlind);
	}

	/** The ECU page arrays keep an apostrophe inside the string, and stay valid with no entries. */
	@Test
	public void ecuPageArrays() throws Exception {
		load("<edat><connpwrecu pwr_label=\"Driver's door\" pin_label=\"12\" color=\"red\" wire_type=\"\" label=\"\"/></edat>");
		new MontaECU();
		// The Java literal holds a backslash before the apostrophe, so in the page the quote does
		// not end the JavaScript string.
		assertEquals("var arPinosNome = ['Driver\\'s door'];", Globals.sPinosNome);
		load("<edat/>");
		new MontaECU();
		assertEquals("var arPinosNome = [];", Globals.sPinosNome);
	}
}
