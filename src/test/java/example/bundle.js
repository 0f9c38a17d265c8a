console.log('bundle loaded');

function greet(name, times) {
    console.err('greeting', name);
    return { greeting: 'Hello, ' + name, times: times, letters: name.split('') };
}
