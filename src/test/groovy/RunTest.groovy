/*
 * Runs run.groovy in a child process and checks how it finds and runs jobs. The cases cover the
 * sample fooJob in src/main/groovy, jobs found beside the runner or under jobs/, a class beside
 * run.groovy used from a different working folder, and failure when no job or an unknown job is
 * given.
 */
import org.junit.Test

import static GroovyCommand.*

class RunTest {

    @Test
    void fooJobRuns() {
        def (output, exit) = run(MAIN, "run.groovy", "fooJob")
        assert exit == 0
        assert output.contains("fooJob ran with arguments [fooJob]")
    }

    @Test
    void jobsBesideAndInJobsFolderRunInOrderWithTheArguments() {
        def dir = folderWith("run.groovy")
        write(dir, "first.groovy", 'println "first $args"')
        write(dir, "jobs/second.groovy", 'println "second $args"')
        def (output, exit) = run(dir, "run.groovy", "second", "first")
        assert exit == 0
        // Every job receives the full argument list, and second prints before first because jobs
        // run in argument order.
        assert output.contains("second [second, first]\nfirst [second, first]")
    }

    @Test
    void jobUsesAClassBesideRunFromAnotherWorkingFolder() {
        def dir = folderWith("run.groovy")
        write(dir, "Greeting.groovy", 'class Greeting { static text() { "hello from beside run" } }')
        write(dir, "jobs/greet.groovy", 'println Greeting.text()')
        // The working folder is an unrelated empty directory and run.groovy is named by path, so
        // Greeting must be found relative to the runner's own location.
        def (output, exit) = run(File.createTempDir(), new File(dir, "run.groovy").path, "greet")
        assert exit == 0
        assert output.contains("hello from beside run")
    }

    @Test
    void noJobOrAnUnknownJobFails() {
        def dir = folderWith("run.groovy")
        def (output, exit) = run(dir, "run.groovy")
        assert exit != 0
        assert output.contains("there must be at least one argument to indicate what jobs to run")
        (output, exit) = run(dir, "run.groovy", "nope")
        assert exit != 0
        assert output.contains("could not find job nope")
    }
}
