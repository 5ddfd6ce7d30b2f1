/*
 * Checks each step of build.groovy by running groovy in a child process, inside a fresh temporary
 * folder that holds a copy of the script, and then inspecting the exit code, the output and the
 * files left behind. Tests share no state, since each builds its own folder through folderWith or
 * project(). project() lays out src, resources, testResources and test, so that the compile, test
 * and clean steps have real input.
 */
import org.junit.Test

import static GroovyCommand.*

class BuildTest {

    @Test
    void noStepFails() {
        // The call passes no step after the script name, so the run must end with a nonzero exit
        // and explain why.
        def (output, exit) = run(folderWith("build.groovy"), "build.groovy")
        assert exit != 0
        assert output.contains("a build step must be passed")
    }

    @Test
    void createFoldersMakesTheProjectFolders() {
        def dir = folderWith("build.groovy")
        assert run(dir, "build.groovy", "createFolders")[1] == 0
        ["src", "src/jobs", "test", "resources", "testResources"].each { assert new File(dir, it).directory }
    }

    @Test
    void createProjectFetchesRunAndFooJobThatThenRun() {
        def dir = folderWith("build.groovy")
        // The property gives src/main/groovy as a URI, so createProject copies run.groovy and
        // jobs/fooJob.groovy from these local sources.
        def (output, exit) = run(dir, "-DmetridocProject=${MAIN.toURI()}", "build.groovy", "createProject")
        assert exit == 0
        ["run.groovy", "jobs/fooJob.groovy"].each { assert new File(dir, "src/$it").text == new File(MAIN, it).text }
        (output, exit) = run(dir, "src/run.groovy", "fooJob")
        assert exit == 0
        assert output.contains("fooJob ran with arguments [fooJob]")
    }

    @Test
    void createGrapeConfigXmlKeepsAnExistingOneAndResetGrapeDeletesTheGrapes() {
        def dir = folderWith("build.groovy")
        // Pointing user.home at the temporary folder puts the grape config and cache under
        // dir/.groovy.
        def home = "-Duser.home=$dir"
        def config = new File(dir, ".groovy/grapeConfig.xml")
        assert run(dir, home, "build.groovy", "createGrapeConfigXml")[1] == 0
        assert new XmlSlurper().parse(config).resolvers.chain.@name == "downloadGrapes"
        // The marker text lets the second run prove that an existing config is left untouched.
        config.text = "kept"
        assert run(dir, home, "build.groovy", "createGrapeConfigXml")[1] == 0
        assert config.text == "kept"

        // Deleting the config first lets the final assertion show that resetGrape writes a fresh
        // one.
        config.delete()
        // write returns the jar file, and its parent is the grapes folder, which must be removed
        // as a whole.
        def grapes = write(dir, ".groovy/grapes/cached.jar", "").parentFile
        assert run(dir, home, "build.groovy", "resetGrape")[1] == 0
        assert !grapes.exists()
        assert config.exists()
    }

    /** a project that holds a class and run.groovy in src/, a resource, and a test of the class that reads a test resource */
    static File project() {
        def dir = folderWith("build.groovy")
        write(dir, "src/run.groovy", new File(MAIN, "run.groovy").text)
        write(dir, "src/Greeting.groovy", 'class Greeting { static text() { "hello" } }')
        write(dir, "resources/shown.txt", "shown")
        write(dir, "testResources/expected.txt", "hello")
        // The test compares against expected.txt loaded from the classpath root, so it passes only
        // if both src and testResources are on the test classpath.
        write(dir, "test/GreetingTest.groovy", """class GreetingTest extends GroovyTestCase {
            void testText() { assert Greeting.text() == getClass().getResource("/expected.txt").text }
        }""")
        return dir
    }

    @Test
    void compileCopiesResourcesAndCompilesSrc() {
        def dir = project()
        assert run(dir, "build.groovy", "compile")[1] == 0
        // run.class is present because run.groovy in src is compiled along with Greeting.
        ["shown.txt", "Greeting.class", "run.class"].each { assert new File(dir, "target/classes/$it").exists() }
    }

    @Test
    void testRunsTheTestsWithSrcAndTestResourcesAndFailsOnAFailingTest() {
        def dir = project()
        assert run(dir, "build.groovy", "test")[1] == 0
        assert new File(dir, "target/junit/TEST-GreetingTest.txt").text.contains("Failures: 0")
        // A fresh project whose expected text does not match makes GreetingTest fail, and that
        // failure must give a nonzero exit.
        write(dir = project(), "testResources/expected.txt", "other")
        assert run(dir, "build.groovy", "test")[1] != 0
    }

    @Test
    void cleanDeletesTarget() {
        def dir = project()
        // Two parentFile steps up from target/classes/Greeting.class reach target itself.
        def target = write(dir, "target/classes/Greeting.class", "").parentFile.parentFile
        assert run(dir, "build.groovy", "clean")[1] == 0
        assert !target.exists()
    }
}
