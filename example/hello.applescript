-- Appends a line naming this script to the example's trace; run from the project's root.
do shell script "echo hello.applescript >> example/out/trace.txt"
