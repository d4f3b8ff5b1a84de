/*
 * Runs as an Ant task that gathers files from six nested path groups plus one spec file, logs in
 * to the submission service, and then either creates a new submission or resubmits an existing one
 * with the same name. execute first expands every path group into concrete files and checks the
 * spec, so missing paths fail the build before any network call. It then logs in, tags each file
 * with its SubmitType, and asks the API for the submission id to choose between submit and
 * resubmit. Ant calls the create methods and setters while parsing the task element, and they only
 * fill fields that execute reads later.
 */
package org.bitbucket.briririo.ant;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.bitbucket.briririo.api.AuthToken;
import org.bitbucket.briririo.api.DefaultSourceJuicerAPI;
import org.bitbucket.briririo.api.SourceJuicerAPI;
import org.bitbucket.briririo.api.SubmitType;
import org.bitbucket.briririo.api.TypeFilePair;
import org.bitbucket.briririo.api.exception.ApplicationException;
import org.bitbucket.briririo.api.exception.AuthenticationException;

/**
 * Ant Task, that use DefaultSourceJuicerAPI for check-in project to SourceJuicer
 */
public class PublishJuiceProjectTask extends Task {
    /**
     * Each task instance uses the HttpUnit-backed implementation created here.
     */
    private final SourceJuicerAPI sourceJuicerAPI = new DefaultSourceJuicerAPI();

    /**
     * Each group stays null until Ant meets the matching nested element; null means the group
     * contributes no files, as getAllFiles shows.
     */
    private Path copyright;
    private Path patch;
    private Path include;
    private Path baseSpec;
    private Path manpage;
    private Path extSource;

    /**
     * name is the submission key that findSubmissionId matches against, while spec is a path
     * resolved against the project base directory.
     */
    private String name;
    private String spec;

    private String username;
    private String password;

    /**
     * Optional; when it is null, a resubmission gets a generated comment containing the current
     * time.
     */
    private String comment;

    public void execute() throws BuildException {
        // All groups are expanded before the spec check and login, so a missing path stops the
        // build with a BuildException before any request is sent.
        Collection<File> copyrightFiles = getAllFiles(copyright);
        Collection<File> patchFiles = getAllFiles(patch);
        Collection<File> includeFiles = getAllFiles(include);
        Collection<File> baseSpecFiles = getAllFiles(baseSpec);
        Collection<File> manpageFiles = getAllFiles(manpage);
        Collection<File> extSourceFiles = getAllFiles(extSource);

        // spec is the only attribute checked here; a null name, username or password is passed on
        // to the API unchanged.
        if (spec == null) {
            throw new BuildException("Spec attribute is required", getLocation());
        }
        File specFile = getProject().resolveFile(spec);
        if (!specFile.exists()) {
            throw new BuildException("Spec \"" + specFile.getPath() + "\" does not exist!", getLocation());
        }

        AuthToken token;
        try {
            log("Trying to login at SJ...");
            // Any AuthenticationException becomes a BuildException; on success, the token's
            // cookies authenticate every later API call.
            token = sourceJuicerAPI.login(username, password);
            log("Successfully login at SJ with name [" + username + "]");
        } catch (AuthenticationException ex) {
            throw new BuildException("Unable to login at SJ", ex, getLocation());
        }

        // A LinkedList keeps insertion order, so the spec is always the first pair, followed by
        // the groups in this fixed order; the API numbers attachments in the same order, e.g. the
        // spec becomes attachment0.
        Collection<TypeFilePair> submissionFiles = new LinkedList<TypeFilePair>();
        updateCollection(submissionFiles, specFile, SubmitType.SPEC);
        updateCollection(submissionFiles, copyrightFiles, SubmitType.COPYRIGHT);
        updateCollection(submissionFiles, patchFiles, SubmitType.PATCH);
        updateCollection(submissionFiles, includeFiles, SubmitType.INCLUDE);
        updateCollection(submissionFiles, baseSpecFiles, SubmitType.BASE_SPEC);
        updateCollection(submissionFiles, manpageFiles, SubmitType.MAN_PAGE);
        updateCollection(submissionFiles, extSourceFiles, SubmitType.EXT_SOURCE);

        try {
            log("Seaching for submission [" + name + "]");
            // -1 means no submission with this name was found, which selects a fresh submit
            // instead of a resubmit.
            long id = sourceJuicerAPI.findSubmissionId(token, name);
            if (id != -1) {
                log("Re-submit project [" + name + "] at id [" + id + "]");
                sourceJuicerAPI.resubmit(token, id, comment != null ? comment
                        : "Resubmit from 'pusher' at " + new Date(), submissionFiles);
            } else {
                log("Submit project [" + name + "]");
                sourceJuicerAPI.submit(token, name, submissionFiles);
            }
        } catch (ApplicationException ex) {
            throw new BuildException("Unable to submit project", ex, getLocation());
        }
        log("Submission was succesful");
    }

    public Path createCopyright() {
        if (copyright == null) {
            copyright = new Path(getProject());
        }
        return copyright.createPath();
    }

    public Path createPatch() {
        if (patch == null) {
            patch = new Path(getProject());
        }
        return patch.createPath();
    }

    public Path createInclude() {
        if (include == null) {
            include = new Path(getProject());
        }
        return include.createPath();
    }

    public Path createBaseSpec() {
        if (baseSpec == null) {
            baseSpec = new Path(getProject());
        }
        return baseSpec.createPath();
    }

    public Path createManpage() {
        if (manpage == null) {
            manpage = new Path(getProject());
        }
        return manpage.createPath();
    }

    public Path createExtSource() {
        if (extSource == null) {
            extSource = new Path(getProject());
        }
        return extSource.createPath();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Return all files collection-e for certain ANT's {@link Path}. If Path represents a list of files -
     * return their, if list of directories - recursively return all files in sub-directories also.
     *
     * @param path list of files and/or directories
     * @return list of all nested files
     */
    protected Collection<File> getAllFiles(Path path) {
        // An absent group yields an immutable empty set, so the caller's loop over it adds
        // nothing.
        if (path == null) {
            return Collections.emptySet();
        }

        String[] list = path.list();
        // A HashSet drops a file listed twice, for example once directly and again through its
        // parent directory, but it does not keep the listed order.
        Collection<File> result = new HashSet<File>();
        for (int i = 0; i < list.length; i++) {
            // Each entry is resolved against the project base directory; a single missing entry
            // fails the whole build.
            File srcDir = getProject().resolveFile(list[i]);
            if (!srcDir.exists()) {
                throw new BuildException("Path \"" + srcDir.getPath() + "\" does not exist!", getLocation());
            }

            if (srcDir.isDirectory()) {
                // A FileSet with only a directory set includes every file beneath it recursively,
                // minus Ant's default excludes; for a directory holding a.c and sub/b.h, the
                // result gains both as File objects under that directory.
                FileSet fileSet = new FileSet();
                fileSet.setDir(srcDir);
                DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
                String[] files = ds.getIncludedFiles();
                for (String file : files) {
                    File f = new File(srcDir, file);
                    // Scanner results are relative to srcDir, so each one is rebuilt as a child of
                    // it before the existence check.
                    if (!f.exists()) {
                        throw new BuildException("Path \"" + f.getPath() + "\" does not exist!", getLocation());
                    }
                    result.add(f);
                }
            } else {
                result.add(srcDir);
            }
        }

        return result;
    }

    /**
     * Wraps every file of a group with the same type, appending them in the collection's iteration
     * order.
     */
    protected void updateCollection(Collection<TypeFilePair> pairs, Collection<File> files, SubmitType type) {
        for (File file : files) {
            pairs.add(new TypeFilePair(type, file));
        }
    }

    /**
     * Single-file form, used for the spec.
     */
    protected void updateCollection(Collection<TypeFilePair> pairs, File file, SubmitType type) {
        pairs.add(new TypeFilePair(type, file));
    }
}
