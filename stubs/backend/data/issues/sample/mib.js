// The page side of the reader (VerticalFragment): what the app calls on a page by element id.
var mib = {
    scrollToBlock: function (id, action) {
        var block = id === '$top' ? document.body : document.getElementById(id);
        if (block) { block.scrollIntoView(); if (action) { mib.media(id, action); } }
    },
    popup: function (id, action) {
        var popup = document.getElementById(id);
        if (popup) { popup.style.display = action === 'hide' ? 'none' : 'block'; }
    },
    media: function (id, action) {
        var media = document.getElementById(id);
        if (media && media[action]) { media[action](); }
    },
    trigger: function (id) {
        var trigger = document.getElementById(id);
        if (trigger) { trigger.click(); }
    },
    slide: function (id, state) {
        var slide = document.getElementById(id);
        if (slide) { slide.className = state; }
    }
};
