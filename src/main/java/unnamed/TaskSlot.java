/*
 * Holds one task slot's position, size, frame style and text box, plus the fields paintContent()
 * uses to slide it out and back in.
 */
package unnamed;

final class TaskSlot {

    public int posX;
    public int posY;
    public int width;
    public int height;
    public int highlight;
    WrappedTextBox item;
    int phase;

    long phaseEnd;

    int fromX;

    int travel;

    final TaskScreen owner;

    public TaskSlot(TaskScreen owner, int width, int height, String label) {
        this.owner = owner;
        this.phase = 0;
        this.width = width;
        this.height = height;
        setLabel(label);
    }

    public final void setLabel(String label) {
        // Rebuilds the text box, centered horizontally on the owner's width, and centers it
        // vertically within the slot.
        this.item = new WrappedTextBox(this.owner.host, (this.owner.width - 10) / 2, 0, this.width - 10, label, this.owner.font);
        this.item.alignment = 2;
        this.item.posY = (this.height - this.item.height) / 2;
    }
}
