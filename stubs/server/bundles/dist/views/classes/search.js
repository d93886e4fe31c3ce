// Replacement backend for local runs: placeholder Weex page "classes/search" (not the real page).
define('@weex-component/placeholder', function (require, exports, module) {
  module.exports = { template: { type: 'div', children: [{ type: 'text', attr: { value: 'Placeholder page: classes/search' } }] } };
});
bootstrap('@weex-component/placeholder');
