/*
 * Pairs a file to submit with its SubmitType. toString gives the type's public name, a colon and
 * the file path, e.g. patch:a.diff as the mock test logs it.
 */
package org.bitbucket.briririo.api;

import java.io.File;

/**
 * Submission file with its type
 */
public class TypeFilePair {
    private final SubmitType type;
    private final File file;

    public TypeFilePair(SubmitType type, File file) {
        this.type = type;
        this.file = file;
    }

    public SubmitType getType() {
        return type;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return type.getPublicName() + ":" + file;
    }
}
