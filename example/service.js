// A small JavaScript service: says it is ready, then answers each line it reads with whether
// that line parses as strict JavaScript, and the parse error if not.
const readline = require('readline');
const vm = require('vm');

console.log('ready');
readline.createInterface({ input: process.stdin }).on('line', (line) => {
  try {
    new vm.Script('"use strict";' + line);
    console.log('parses');
  }
  catch (e) {
    console.log('does not parse: ' + e.message);
  }
});
