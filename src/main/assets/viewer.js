// Shows the file picked in the page's file input: its name and size, and its text when it is text.
document.getElementById('open').addEventListener('change', function (change) {
  var file = change.target.files[0];
  var viewer = document.getElementById('viewer');
  viewer.textContent = '';
  if (!file) return;
  viewer.appendChild(document.createElement('p')).textContent = file.name + ' (' + file.size + ' bytes)';
  if (file.type.indexOf('text/') !== 0) return;
  file.text().then(function (content) {
    viewer.appendChild(document.createElement('pre')).textContent = content;
  });
});
