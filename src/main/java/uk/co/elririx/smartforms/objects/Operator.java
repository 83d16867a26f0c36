package uk.co.elririx.smartforms.objects;

import java.io.File;
import java.util.UUID;

/**
 * The person filling a form: their folder and their reference
 */
public class Operator {
    public final File Folder;
    public final UUID Reference;

    public Operator(File folder, UUID reference) {
        this.Folder = folder;
        this.Reference = reference;
    }
}
