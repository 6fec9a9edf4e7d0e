// Default messages of the pages, used when no i18n_<language>.js exists.
var i18n = {};
