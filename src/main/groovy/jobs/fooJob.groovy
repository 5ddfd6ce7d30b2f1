// Prints its arguments, letting tests confirm the job ran with them.
println "fooJob ran with arguments ${args}"
