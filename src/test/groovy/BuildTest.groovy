import org.junit.Test

import static GroovyCommand.*

class BuildTest {

    @Test
    void noStepFails() {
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
        def home = "-Duser.home=$dir"
        def config = new File(dir, ".groovy/grapeConfig.xml")
        assert run(dir, home, "build.groovy", "createGrapeConfigXml")[1] == 0
        assert new XmlSlurper().parse(config).resolvers.chain.@name == "downloadGrapes"
        config.text = "kept"
        assert run(dir, home, "build.groovy", "createGrapeConfigXml")[1] == 0
        assert config.text == "kept"

        config.delete()
        def grapes = write(dir, ".groovy/grapes/cached.jar", "").parentFile
        assert run(dir, home, "build.groovy", "resetGrape")[1] == 0
        assert !grapes.exists()
        assert config.exists()
    }
}
