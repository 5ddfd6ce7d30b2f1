// Stand-in for metridoc-core's JobBuilder: only the member run.groovy calls.
package metridoc.dsl

class JobBuilder {

    /**
     * called on the runner and on each job before it runs; the stand-in adds nothing to the script
     */
    static isJob(Script script) {
    }
}
