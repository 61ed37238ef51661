package com.sun.server.util.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;

/**
 * A Frame acting as a dialog: optionally disables its owner while shown (modal), hides after an
 * action (popup) and passes actions to the owner.
 */
public class ChildDialog extends Frame {
 
  private boolean popup;
  private boolean modal;
  protected Component owner;
  protected Frame frame;
  protected boolean moved;

  public ChildDialog(Component owner, String title, boolean modal, boolean popup) {
    super(title);
    
    this.owner = owner;
    this.modal = modal;
    this.popup = popup;

    if (owner != null) {
      setFont(owner.getFont());
      setBackground(owner.getBackground());
      setForeground(owner.getForeground());
    }
    moved = false;
  }

  public ChildDialog(Component owner, String title) {
    this(owner, title, false, false);
  }

  public boolean isPopup() {
    return popup;
  }

  public void setPopup(boolean popup) {
    this.popup = popup;
  }

  public boolean isModal() {
    return modal;
  }

  public void setModal(boolean modal) {
    this.modal = modal;
  }

  public Component getOwner_2() {
    return owner;
  }

  public void setOwner(Component owner) {
    this.owner = owner;
    frame = AwtUtil.findFrame(owner);
  }

  /**
   * Return the insets to use for this dialog. The default,
   * is just top, bottom, left and right margins.
   */
  public Insets insets() {
    // Fixed margins; the top leaves room for the title area.
    return new Insets(40, 10, 20, 10);
  }

  /**
   * Make dialog visible, and bring to front
   */
  public void toFront() {
    if (!isVisible()) {
      // Need to go through this show, hide dance for some reason
      super.hide();
      super.show();
    }

    super.toFront();
  }

  /** 
   * Show the dialog
   */
  public void show() {

    // Disable the owner
    if ((modal) && (owner != null))
      owner.enable(false);

    // Dialog was moved
    if (moved) {
      super.hide();
      super.show();
      return;
    }

    // Center to owner if possible
    if ((frame == null) && (owner != null))
      frame = AwtUtil.findFrame(owner);
     
    Point screenLoc = null;
    Dimension screenSize, frameSize;
    Dimension size = size();

    // No owner
    if (frame == null) {
      screenLoc = new Point(0, 0);
      frameSize = new Dimension(2 * size.width, 2 * size.height);
    } else {
      screenLoc = frame.location();
      frameSize = frame.size();
    }

    // Now try centering at frame or at center of screen
    int xloc, yloc;

    // An owner at the origin, or none, centers on the screen; otherwise on the owner frame. With
    // no owner frameSize is twice the dialog size and is not used.
    if ((screenLoc.x == 0) && (screenLoc.y == 0)) {
      screenSize = getToolkit().getScreenSize();

      xloc = (screenSize.width - size.width) / 2;
      yloc = (screenSize.height - size.height) / 2;
    } else {
      xloc = screenLoc.x    + (frameSize.width    - size.width)  / 2;
      yloc = screenLoc.y    + (frameSize.height   - size.height) / 2;
    }

    // And move to proposed position
    move(xloc, yloc);

    // Show after the move
    super.hide();
    super.show();
    moved = false;
  }

  /** 
   * Returns the minimum size.
   */
  public Dimension minimumSize() {
    return new Dimension(350, 175);
  }

  /** 
	* Returns a maximum of minimum and preferred size.
	*/
  public Dimension preferredSize() {
    Dimension size = super.preferredSize() ;
    Dimension minSize = minimumSize() ;

    size.width = Math.max(size.width, minSize.width) ;
    size.height= Math.max(size.height, minSize.height) ;

    return size;
  }

  /**
   * When a user presses the exit button, we just want to hide
   * the dialog. In the case of modality, also enable the owning
   * window.
   */
  public boolean handleEvent(Event evt) {
    if (evt.id == Event.WINDOW_DESTROY) {
      // Closing re-enables a modal owner, since show disabled it.
      if ((modal) && (owner != null))
        owner.enable(true);
      hide();
    } else if (evt.id == Event.WINDOW_MOVED) {
      // Remember dialog was moved
      moved = true;
    }
    
    return super.handleEvent(evt);
  }

  /**
   * Handle an event, and if the dialog is modal, enable the
   * owner window. Also, close it if it is a popup dialog.
   */
  public boolean action(Event evt, Object arg) {
    if ((modal) && (owner != null))
      owner.enable(true);

    if (isPopup())
      hide();

    // Actions are passed to the owner as a new ACTION_EVENT with this dialog as target.
    if (owner != null) {
      Event e = new Event(this, Event.ACTION_EVENT, arg);
      owner.postEvent(e);
    }

    return true;
  }

  private void debug(String s) {
    if (debugging) 
      System.err.println("ChildDialog: " + s);
  }

  private boolean debugging = false;
}
