package unnamed;

/** A task of the tasks screen. */
public final class Mission {
    public final int id;
    public final String description;
    public boolean completed;
    public boolean claimed;

    /**
     * A new mission starts neither completed nor claimed.
     */
    public Mission(String description, int id) {
        this.description = description;
        this.id = id;
    }
}
