/*
 * Asks the user for one line of text in an application-modal window and hands it back from open(),
 * which blocks until the window closes. open builds the shell, centers it over the parent and runs
 * a nested event loop until a handler disposes the shell. OK or Enter copies the field into result
 * before disposing; Cancel or closing the window disposes without touching it.
 */
package name.peldeno.extrawidgets.directoryhandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog for getting a single input string.
 *
 */
public class InputDirNameDialog extends Dialog {

	/**
	 * Set only by OK and Enter, so it stays null unless one of them fired, including during an
	 * earlier open of the same dialog.
	 */
	protected String result;
	protected Shell shell;
	private Text text;

	public InputDirNameDialog(Shell parent, int style) {
		super(parent, style);
	}

	public InputDirNameDialog(Shell parent) {
		this(parent, SWT.NULL);
	}

	public String open() {
		// initGUI must run first because advinitGUI reads the shell size that initGUI sets.
		initGUI();
		advinitGUI();
		shell.open();
		shell.layout();
		Display display= getParent().getDisplay();
		// The loop keeps dispatching events until the shell is disposed, which is what makes open
		// block the caller.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	private void advinitGUI () {
		Point ploc= getParent().getLocation();
		Point psz= getParent().getSize();
	
		// For example, a parent at (100,50) of size 729x485 and the 329x85 shell give x = 100 +
		// (729-329)/2 = 300 and y = 50 + (485-85)/2 = 250.
		shell.setLocation(ploc.x + (psz.x - shell.getSize().x) / 2, ploc.y + (psz.y - shell.getSize().y) / 2);
	}

	protected void initGUI() {
		shell= new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout= new GridLayout();
		shell.setLayout(gridLayout);
		shell.setSize(329, 85);
		shell.setText("Directory name");
		final Composite composite= new Composite(shell, SWT.NULL);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final GridLayout compositeGridLayout= new GridLayout();
		compositeGridLayout.marginWidth = 0;
		compositeGridLayout.marginHeight = 0;
		compositeGridLayout.numColumns = 2;
		composite.setLayout(compositeGridLayout);
		
		final Label nameLabel= new Label(composite, SWT.NULL);
		nameLabel.setLayoutData(new GridData());
		nameLabel.setText("Name:");
		text= new Text(composite, SWT.BORDER);
		// widgetDefaultSelected fires when Enter is pressed in the field, so Enter acts like OK.
		text.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				result= text.getText();
				shell.dispose();
			}
		});
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		final Composite composite2= new Composite(shell, SWT.NULL);
		final GridLayout gridLayout2= new GridLayout();
		gridLayout2.marginWidth = 0;
		gridLayout2.marginHeight = 0;
		gridLayout2.numColumns = 2;
		composite2.setLayout(gridLayout2);
		final GridData gd_composite2= new GridData(SWT.CENTER, SWT.CENTER, true, false);
		composite2.setLayoutData(gd_composite2);
		
		Button okButton= new Button(composite2, SWT.NULL);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result= text.getText();
				shell.dispose();
			}
		});
		okButton.setText("OK");
		
		Button cancelButton= new Button(composite2, SWT.NULL);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Leaves result as it was, so open returns null unless an earlier confirmation set
				// it.
				shell.dispose();
			}

		});
		cancelButton.setText("Cancel");
	}

}
