// Replacement backend for local runs: placeholder Weex page "workstation/index" (not the real page).
define('@weex-component/placeholder', function (require, exports, module) {
  module.exports = { template: { type: 'div', children: [{ type: 'text', attr: { value: 'Placeholder page: workstation/index' } }] } };
});
bootstrap('@weex-component/placeholder');
