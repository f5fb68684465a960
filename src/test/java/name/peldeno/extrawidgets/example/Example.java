package name.peldeno.extrawidgets.example;

import name.peldeno.extrawidgets.DoublePoint;
import name.peldeno.extrawidgets.directoryhandler.DirectoryHandler;
import name.peldeno.extrawidgets.dragpane.DragPane;
import name.peldeno.extrawidgets.dragpane.DragPane.IDrawable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Example program, kept out of the library jar: a shell with a DragPane holding a few boxes and a
 * DirectoryHandler rooted at the folder given as the first argument.
 */
public class Example {

	/**
	 * A filled box with a label, drawn centred on the origin.
	 */
	static class Box implements IDrawable {
		private final String label;

		Box(String label) {
			this.label= label;
		}

		public void drawSelf(GC gc) {
			gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_CYAN));
			gc.fillRectangle(-30, -15, 60, 30);
			Point extent= gc.textExtent(label);
			gc.drawText(label, -extent.x / 2, -extent.y / 2, true);
		}

		public DoublePoint getSize() {
			return new DoublePoint(60, 30);
		}

		public void drawHover(GC gc) {
			gc.drawRectangle(-30, -15, 59, 29);
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public static void main(String[] args) {
		Display display= new Display();
		Shell shell= new Shell(display);
		shell.setText("extrawidgets example");
		shell.setLayout(new FillLayout());
		DragPane pane= new DragPane(shell, SWT.NONE);
		DirectoryHandler handler= new DirectoryHandler(shell, SWT.NONE, args.length > 0 ? args[0] : ".", null);
		shell.setSize(700, 400);
		shell.open();
		// Added after open, so the pane already has its real size.
		pane.addObject(new Box("one"), new DoublePoint(60, 50));
		pane.addObject(new Box("two"), new DoublePoint(160, 120));
		pane.addObject(new Box("three"), new DoublePoint(90, 220));
		pane.addDragListener((d, to, from) -> System.out.println("dragged " + d + " from " + from.x + "," + from.y + " to " + to.x + "," + to.y));
		pane.addClickListener((d, at) -> System.out.println("clicked " + d + " at " + at.x + "," + at.y));
		shell.addListener(SWT.Close, e -> System.out.println("selected directory: " + handler.getSelectedDirectory()));
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
}
