/*
 * Tests a DirectoryHandler widget against a small real folder tree, with no human input. Each test
 * builds a shell and fills a JUnit temp dir, then show() builds the handler. The helpers then fire
 * SWT events straight at its tree and buttons through notifyListeners. show() must run before the
 * tree helpers, since it sets the tree field they read. Controls are found by walking the
 * composite hierarchy and matching by type or exact label. create() queues the dialog's answer
 * with asyncExec before pressing the button, so the answer runs when the display next dispatches,
 * while the press is still being handled.
 */
package name.peldeno.extrawidgets.directoryhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryHandlerTest {

	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards, so the folders made
	 * by create and delete never leak between tests.
	 */
	@TempDir
	File root;
	private Display display;
	private Shell shell;
	private DirectoryHandler handler;
	private Tree tree;

	@BeforeEach
	void open() throws IOException {
		// The default display is shared by all tests; only the shell is disposed in close().
		display= Display.getDefault();
		shell= new Shell(display);
		new File(root, "x").mkdir();
		new File(root, "y").mkdir();
		new File(root, "y/inside.txt").createNewFile();
		// The tests rely on this layout: x is empty and so may be deleted, y holds a file and may
		// not, and file.txt is a plain file that the tree must not list.
		new File(root, "file.txt").createNewFile();
	}

	@AfterEach
	void close() {
		shell.dispose();
		// Tracking is switched off again because itemsCarryTheGivenImage turns it on to count live
		// graphics objects.
		display.setTracking(false);
	}

	private void show(String rootPath, ImageData imagedata) {
		// show() may run more than once in a test; each call puts a new handler on the same shell,
		// and tree then points at the newest one.
		handler= new DirectoryHandler(shell, SWT.NONE, rootPath, imagedata);
		tree= (Tree) controls(handler).stream().filter(c -> c instanceof Tree).findFirst().get();
		shell.open();
	}

	private static List<Control> controls(Control c) {
		// The list holds the control itself first, then all its descendants depth first.
		List<Control> all= new ArrayList<>(List.of(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				all.addAll(controls(child));
		return all;
	}

	private static Button button(Control in, String text) {
		return (Button) controls(in).stream().filter(c -> c instanceof Button && ((Button) c).getText().equals(text)).findFirst().get();
	}

	private TreeItem item() {
		return tree.getItem(0);
	}

	private List<String> names(TreeItem item) {
		// Items with empty text are dropped and the rest sorted, so the comparison holds only
		// named entries and does not depend on item order.
		return Arrays.stream(item.getItems()).map(TreeItem::getText).filter(s -> !s.isEmpty()).sorted().toList();
	}

	private TreeItem child(TreeItem item, String name) {
		return Arrays.stream(item.getItems()).filter(i -> i.getText().equals(name)).findFirst().get();
	}

	private void expand(TreeItem item) {
		// The Expand event names its item in e.item, the same way a real expand reports it.
		Event e= new Event();
		e.item= item;
		tree.notifyListeners(SWT.Expand, e);
	}

	private void select(TreeItem item) {
		// A selection set from code fires no Selection event in SWT, so the event is sent by hand.
		tree.setSelection(item);
		tree.notifyListeners(SWT.Selection, new Event());
	}

	private static void press(Button b) {
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses Create directory and answers the dialog with the name and "OK", "Cancel" or "Enter". */
	private void create(String name, String answer) {
		display.asyncExec(() -> {
			// The dialog is found among all shells of the display by its title.
			Shell dialog= Arrays.stream(display.getShells()).filter(s -> s.getText().equals("Directory name")).findFirst().get();
			Text text= (Text) controls(dialog).stream().filter(c -> c instanceof Text).findFirst().get();
			text.setText(name);
			// "Enter" sends DefaultSelection to the text field; any other answer presses the
			// dialog button with that label.
			if (answer.equals("Enter"))
				text.notifyListeners(SWT.DefaultSelection, new Event());
			else
				press(button(dialog, answer));
		});
		// The press comes after the answer is queued, since the queued code needs the dialog to be
		// open already.
		press(button(handler, "Create directory"));
	}

	@Test
	void browseListsSubfoldersFromDisk() {
		show(root.getPath(), null);
		assertEquals(1, tree.getItemCount());
		assertEquals(root.getName(), item().getText());
		expand(item());
		assertEquals(List.of("x", "y"), names(item()));
		new File(root, "z").mkdir();
		// Expanding again after making z must show z, so each expand has to read the disk anew.
		expand(item());
		assertEquals(List.of("x", "y", "z"), names(item()));
	}

	@Test
	void missingOrFileRootLeavesTreeEmpty() {
		// A path that does not exist and a path to a plain file both give a tree with no items.
		show(new File(root, "missing").getPath(), null);
		assertEquals(0, tree.getItemCount());
		show(new File(root, "file.txt").getPath(), null);
		assertEquals(0, tree.getItemCount());
	}

	@Test
	void itemsCarryTheGivenImage() {
		// Tracking must be on before any image is made, or the count below misses it.
		display.setTracking(true);
		show(root.getPath(), new ImageData(16, 16, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000)));
		assertNotNull(item().getImage());
		expand(item());
		assertNotNull(child(item(), "x").getImage());
		select(item());
		create("made", "OK");
		assertNotNull(child(item(), "made").getImage());
		expand(item());
		expand(item());
		// The root item, the x item, the made item and two more expands all share a single live
		// Image built from the one ImageData.
		assertEquals(1, Arrays.stream(display.getDeviceData().objects).filter(o -> o instanceof Image).count());
	}

	@Test
	void createMakesTheFolderAndItsItem() {
		show(root.getPath(), null);
		// The button stays disabled until some item is selected.
		assertFalse(button(handler, "Create directory").isEnabled());
		select(item());
		assertTrue(button(handler, "Create directory").isEnabled());
		create("one", "OK");
		create("two", "Enter");
		assertTrue(new File(root, "one").isDirectory());
		assertTrue(new File(root, "two").isDirectory());
		assertEquals(List.of("one", "two"), names(item()));

		// Cancel, an empty name and an existing name each leave the disk and the tree as they
		// were.
		create("three", "Cancel");
		create("", "OK");
		create("one", "OK");
		assertFalse(new File(root, "three").exists());
		assertEquals(List.of("one", "two"), names(item()));
	}

	@Test
	void deleteRemovesAnEmptyFolder() {
		show(root.getPath(), null);
		expand(item());
		Button delete= button(handler, "Delete directory");
		// y holds inside.txt, so Delete stays disabled; the empty x enables it.
		select(child(item(), "y"));
		assertFalse(delete.isEnabled());
		select(child(item(), "x"));
		assertTrue(delete.isEnabled());
		press(delete);
		assertFalse(new File(root, "x").exists());
		assertEquals(List.of("y"), names(item()));
	}

	@Test
	void selectedDirectory() {
		// The two-argument constructor has no root, so nothing can be selected.
		assertNull(new DirectoryHandler(shell, SWT.NONE).getSelectedDirectory());
		show(root.getPath(), null);
		// Showing the root selects nothing by itself.
		assertNull(handler.getSelectedDirectory());
		expand(item());
		select(child(item(), "y"));
		assertEquals(new File(root, "y").getPath(), handler.getSelectedDirectory());
	}
}
